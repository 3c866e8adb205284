/*
 * Tests the Shaders section and ShaderBuildService. Before each test it sets up the device, copies
 * stubs/libmantra_shadergen.so into the native library folder and writes twelve .pak files. A
 * build runs on another thread and publishes its progress in the static ShaderBuildService.status,
 * so the tests poll it with waitFor. A finished build leaves a cache file with a header; a stopped
 * one leaves a ".partial" file next to it, and stoppedAt reads that file's count. The Update
 * button appears only when an add-on is newer than the cache.
 */
package org.evvonor.recompiled

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reloads the config and picks the cache path from the current settings.
     */
    private val folders get() = AppFolders(app)
    private val cache get() = folders.shaderCache(LauncherConfig.load(folders.config))

    /** Installs the generator stand-in as an install would, and a game of [files] files. */
    @Before
    fun install() {
        device()
        // Marked executable so the service can run it as a program.
        File("stubs/libmantra_shadergen.so").copyTo(File(app.applicationInfo.nativeLibraryDir, "libmantra_shadergen.so"))
            .setExecutable(true)
        // Twelve packages, matching the counts of 12 expected in the status and the header.
        repeat(12) { File(folders.defaultGame, "media/$it.pak").apply { parentFile!!.mkdirs() }.writeText("$it") }
    }

    private fun shaders() = launch().apply { tap("Shaders") }

    /**
     * A header is the "MSHC" text, then a 4-byte version and a 4-byte entry count.
     */
    private fun header(version: Int, count: Int) = Bytes().text("MSHC").le(version.toLong(), 4).le(count.toLong(), 4).array()

    @Test
    fun aBuildFromTheSectionLeavesTheCache() {
        val launcher = shaders()
        launcher.tap("Build")
        // Tapping only queues the service intent; runService creates the service and gives it its
        // first start command.
        launcher.runService<ShaderBuildService>()
        waitFor { ShaderBuildService.status.state != ShaderBuildService.State.RUNNING }
        assertEquals(ShaderBuildService.State.DONE, ShaderBuildService.status.state)
        assertEquals(ShaderBuildService.Status(ShaderBuildService.State.DONE, 12, 12, 12, 12, "translated 12/12"),
            ShaderBuildService.status)
        // The finished cache holds only a version-11 header with a count of 12.
        assertTrue(header(11, 12).contentEquals(cache.readBytes()))
        assertTrue(launcher.shows(launcher.getString(R.string.shaders_build_done)))
    }

    @Test
    fun aStoppedBuildLeavesWhereItStopped() {
        val launcher = shaders()
        launcher.tap("Rebuild")
        val service = launcher.runService<ShaderBuildService>()
        waitFor { ShaderBuildService.status.done > 0 }
        launcher.tap("Stop")
        // Stop queues another start command; handing it to the running service with start id 2
        // makes it stop.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor { ShaderBuildService.status.state != ShaderBuildService.State.RUNNING }
        assertEquals(ShaderBuildService.State.STOPPED, ShaderBuildService.status.state)
        // The stop lands part way, so the ".partial" header records how many were done and no
        // final cache is written.
        assertTrue(ShaderBuildService.status.done in 1..11)
        assertEquals(ShaderBuildService.status.done, ShaderBuildService.stoppedAt(cache))
        assertFalse(cache.exists())
    }

    @Test
    fun stoppedAtReadsOnlyAWholeCurrentHeader() {
        val partial = File("${cache.path}.partial").apply { parentFile!!.mkdirs() }
        // With no ".partial" file, with a header cut to 10 bytes, or with version 10, stoppedAt
        // gives 0; only a whole version-11 header yields its count.
        assertEquals(0, ShaderBuildService.stoppedAt(cache))
        partial.writeBytes(header(11, 300).copyOf(10))
        assertEquals(0, ShaderBuildService.stoppedAt(cache))
        partial.writeBytes(header(10, 300))
        assertEquals(0, ShaderBuildService.stoppedAt(cache))
        partial.writeBytes(header(11, 300))
        assertEquals(300, ShaderBuildService.stoppedAt(cache))
    }

    @Test
    fun statusTextPrefersTranslationThenReadingThenTheLine() {
        val running = ShaderBuildService.Status(ShaderBuildService.State.RUNNING, 5, 10, 2, 3, "line")
        // A non-zero total shows the translating text (5 of 10); with total 0, a non-zero package
        // count shows the reading text (2 of 3); otherwise the raw line is shown.
        assertEquals(app.getString(R.string.shaders_build_translating, 5, 10), ShaderBuildService.statusText(app, running))
        assertEquals(app.getString(R.string.shaders_build_reading, 2, 3),
            ShaderBuildService.statusText(app, running.copy(done = 0, total = 0)))
        assertEquals("line", ShaderBuildService.statusText(app, running.copy(total = 0, packages = 0)))
    }

    @Test
    fun updateShowsOnlyAfterANewerAddOn() {
        // The cache is dated far in the past, so any add-on file written now is newer than it.
        cache.apply { parentFile!!.mkdirs() }.writeBytes(header(11, 12))
        cache.setLastModified(1_000_000_000_000)
        assertFalse(shaders().shows("Update"))
        val files = folders.defaultFiles
        val pkg = Dlc.known[0].pkg
        // The add-on needs both its folder and a header file under the profile's Headers path
        // before Update shows.
        File(Dlc.folder(files), pkg).mkdirs()
        File(files, "0000000000000000/43430817/Headers/00000002/$pkg.header").apply { parentFile!!.mkdirs() }.writeText("h")
        val launcher = shaders()
        launcher.tap("Update")
        // Update starts the build with the "update" extra set to true.
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("update", false))
    }
}
