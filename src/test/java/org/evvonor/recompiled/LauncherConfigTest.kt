package org.evvonor.recompiled

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LauncherConfigTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun loadsChangesAndSavesBack() {
        val file = dir.newFile("launcher.cfg")
        file.writeText("# launcher settings\n\nlanguage=12\n  data_folder = /sdcard/a=b\n")
        val config = LauncherConfig.load(file)
        assertEquals("12", config["language"])
        assertEquals("/sdcard/a=b", config["data_folder"])
        config["touch_show"] = "false"
        config.remove("language")
        config.save()
        val again = LauncherConfig.load(file)
        assertNull(again["language"])
        assertEquals("/sdcard/a=b", again["data_folder"])
        assertFalse(again.bool("touch_show", true))
    }

    @Test
    fun missingOrMalformedValuesGiveTheDefault() {
        val config = LauncherConfig.load(File(dir.root, "none.cfg"))
        config["screen_padding"] = "wide"
        config["touch_show"] = "yes"
        assertEquals(7, config.int("screen_padding", 7))
        assertEquals(7, config.int("vibration", 7))
        assertTrue(config.bool("touch_show", true))
        assertFalse(config.bool("touch_hide_with_pad", false))
    }
}
