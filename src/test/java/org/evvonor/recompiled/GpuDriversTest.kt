package org.evvonor.recompiled

import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpuDriversTest {
    private fun LauncherActivity.install(name: String, vararg entries: Pair<String, String>) {
        val zip = File(cacheDir, name)
        ZipOutputStream(zip.outputStream()).use { z -> for ((n, text) in entries) { z.putNextEntry(ZipEntry(n)); z.write(text.toByteArray()) } }
        tap("Install driver")
        answer(Intent().setData(Uri.fromFile(zip)))
        val before = screen.texts()
        waitFor { screen.texts() != before }
    }

    private val meta = """{"name": "My Driver!", "driverVersion": "24.1", "author": "Mesa", "libraryName": "libvulkan_custom.so"}"""

    @Test
    fun aDriverInstallsIsChosenAndDeleted() {
        device()
        val launcher = launch()
        launcher.tap("GPU drivers")
        launcher.install("driver.zip", "driver/meta.json" to meta, "driver/lib/libvulkan_custom.so" to "ELF")
        assertTrue(launcher.shows(launcher.getString(R.string.gpu_installed, "My Driver!")))
        assertEquals("24.1 · Mesa", launcher.value("My Driver!"))
        val folder = File(GpuDrivers(launcher).dir, "My_Driver_-24.1")
        assertTrue(File(folder, "libvulkan_custom.so").isFile)

        launcher.tap("My Driver!")
        val config = { LauncherConfig.load(AppFolders(launcher).config) }
        assertEquals("My_Driver_-24.1", config()["gpu_driver"])
        assertEquals("24.1 · Mesa ✓", launcher.value("My Driver!"))
        launcher.longTap("My Driver!")
        confirm()
        assertFalse(folder.exists())
        assertNull(config()["gpu_driver"])
        assertEquals(launcher.getString(R.string.gpu_chosen), launcher.value("System driver"))
    }

    @Test
    fun zipsWithoutMetaOrLibraryFailAndLeaveNothing() {
        device()
        val launcher = launch()
        launcher.tap("GPU drivers")
        launcher.install("none.zip", "libvulkan_custom.so" to "ELF")
        assertTrue(launcher.shows("no meta.json: not a driver .zip"))
        launcher.install("nolib.zip", "meta.json" to meta)
        assertTrue(launcher.shows("the driver library (libvulkan_custom.so) isn't in the .zip"))
        assertEquals(emptyList<String>(), GpuDrivers(launcher).dir.list()!!.toList())
    }

    @Test
    fun theSectionIsAbsentWithoutArm64() {
        device(abi = "x86_64")
        assertFalse(launch().shows("GPU drivers"))
    }
}
