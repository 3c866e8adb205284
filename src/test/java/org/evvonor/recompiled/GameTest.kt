package org.evvonor.recompiled

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.KeyEvent
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val content = mapOf(
        "default.xex" to ByteArray(3000) { it.toByte() },
        "media/intro.bik" to ByteArray(6000) { (it * 7).toByte() },
        "sound/voice.xwb" to ByteArray(100) { 3 },
    )

    /** A GDFX disc image: default.xex at the top and a file in each of two folders, the first one's record stating [mediaSize] if given. */
    private fun disc(mediaSize: Long? = null): File {
        val image = Bytes()
        image.at(0x10000).text("MICROSOFT*XBOX*MEDIA").le(0x30, 4)
        fun dir(sector: Int, entries: List<List<Any>>): Long {
            var at = 0
            entries.forEachIndexed { i, (name, start, size, folder) ->
                val length = (14 + (name as String).length + 3) / 4 * 4
                image.at(sector * 2048 + at).le(0, 2).le(if (i < entries.size - 1) (at + length) / 4L else 0L, 2)
                    .le((start as Int).toLong(), 4).le(size as Long, 4).le(if (folder == true) 0x10 else 0, 1)
                    .le(name.length.toLong(), 1).text(name)
                at += length
            }
            return at.toLong()
        }
        fun file(path: String, sector: Int) = content.getValue(path).also { image.at(sector * 2048).raw(it) }.size.toLong()
        val media = dir(0x31, listOf(listOf("intro.bik", 0x44, file("media/intro.bik", 0x44), false)))
        val sound = dir(0x32, listOf(listOf("voice.xwb", 0x48, file("sound/voice.xwb", 0x48), false)))
        val root = dir(0x30, listOf(listOf("default.xex", 0x40, file("default.xex", 0x40), false),
            listOf("media", 0x31, mediaSize ?: media, true), listOf("sound", 0x32, sound, true)))
        image.at(0x10000 + 24).le(root, 4)
        return File(RuntimeEnvironment.getApplication().cacheDir, "game.iso").apply { writeBytes(image.array()) }
    }

    /** Extracts [image] from the Game section, as the user picks it. */
    private fun extract(launcher: LauncherActivity, image: File, freeBlocks: Int = 1000): IsoExtractService.Status {
        ShadowStatFs.registerStats(AppFolders(launcher).defaultGame, 1000, freeBlocks, freeBlocks)
        launcher.tap("Extract disc image")
        launcher.answer(Intent().setData(Uri.fromFile(image)))
        launcher.runService<IsoExtractService>()
        waitFor { IsoExtractService.status.state != IsoExtractService.State.RUNNING }
        return IsoExtractService.status
    }

    @Test
    fun discImageIsExtractedAndThenPlayStartsTheGame() {
        val launcher = launch()
        launcher.tap("Play")
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertTrue(launcher.shows(launcher.getString(R.string.game_none)))
        assertEquals(IsoExtractService.State.DONE, extract(launcher, disc()).state)
        for ((path, bytes) in content) assertArrayEquals(bytes, File(AppFolders(launcher).defaultGame, path).readBytes())
        assertTrue(launcher.shows(launcher.getString(R.string.iso_done)))
        launcher.tap("Play")
        assertEquals(GameActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun aFileThatIsNoDiscAndTooLittleSpaceFail() {
        val launcher = launch()
        val junk = File(launcher.cacheDir, "junk.iso").apply { writeBytes(ByteArray(0x30000)) }
        assertEquals(launcher.getString(R.string.iso_not_disc), extract(launcher, junk).line)
        assertTrue(launcher.shows(launcher.getString(R.string.iso_failed, launcher.getString(R.string.iso_not_disc))))
        val full = extract(launcher, disc(), freeBlocks = 1)
        assertEquals(IsoExtractService.State.FAILED, full.state)
        assertTrue(full.line, full.line.startsWith("Not enough free space"))
        assertEquals(IsoExtractService.State.FAILED, extract(launcher, disc(mediaSize = 0x7FFFFFFF)).state)
    }

    @Test
    fun gameRunsOnTheStandInAndTheMenuOpensOverIt() {
        LauncherConfig.load(AppFolders(RuntimeEnvironment.getApplication()).config).apply {
            this["menu_back"] = "twice"
            this["screen_padding"] = "16"
            save()
        }
        // A device has been up a while: the first back press is never "again".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        assertNotNull(GameActivity.startConfig)
        val overlay = game.screen.all().filterIsInstance<TouchControlsView>().single()
        assertEquals((16 * game.resources.displayMetrics.density).toInt(), (overlay.parent as android.view.View).paddingLeft)
        game.openMenu()
        idle()
        val menuIntent = shadowOf(game).nextStartedActivity
        assertEquals(InGameMenuActivity::class.java.name, menuIntent.component!!.className)
        val menu = Robolectric.buildActivity(InGameMenuActivity::class.java, menuIntent).setup().get()
        assertFalse(menu.shows("Play"))
        menu.tap("Resume")
        assertTrue(menu.isFinishing)

        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        assertTrue(game.dispatchKeyEvent(down))
        assertTrue(game.dispatchKeyEvent(up))
        assertEquals(game.getString(R.string.menu_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(game.isFinishing)
        game.dispatchKeyEvent(down)
        game.dispatchKeyEvent(up)
        assertTrue(game.isFinishing)
    }

    @Test
    fun dataFolderTakesAStorageTreeAndRefusesOthers() {
        device()
        val launcher = launch()
        launcher.tap("Data folder")
        launcher.answer(Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "raw:/x")))
        assertTrue(launcher.shows(launcher.getString(R.string.game_folder_refused)))
        launcher.tap("Data folder")
        launcher.answer(Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/Launcher")))
        val folder = File(Environment.getExternalStorageDirectory(), "Games/Launcher").path
        assertEquals(folder, LauncherConfig.load(AppFolders(launcher).config)["data_folder"])
        assertEquals(folder, launcher.value("Data folder"))
    }

    @Test
    fun choosingRussianStoresTwelve() {
        val launcher = launch()
        launcher.tap("Game language")
        choose("Russian")
        assertEquals("12", LauncherConfig.load(AppFolders(launcher).config)["language"])
        assertEquals("Russian", launcher.value("Game language"))
    }
}
