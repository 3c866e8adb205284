/*
 * Launches the launcher on a device set up by device() and checks three things. The bundled assets
 * are unpacked under the app root with an ".installed" marker. About shows the Android release and
 * GPU, and Copy puts a report on the clipboard and shows a toast. PanelLayout still gives its
 * visible child the full height when a gone view is appended.
 */
package org.evvonor.recompiled

import android.content.ClipboardManager
import android.os.Build
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * An EXACTLY spec keeps the panel at its current size, so only how it splits that space
     * between children can change.
     */
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    @Test
    fun theAssetsUnpackAndAboutCopiesTheDevice() {
        // Must run before launch(): the "Vulkan 1.1" GPU value and the asset install come from
        // what device() registers.
        device()
        val launcher = launch()
        val assets = java.io.File(AppFolders(launcher).root, "assets")
        assertTrue(java.io.File(assets, ".installed").isFile)
        assertTrue(java.io.File(assets, "ui/NotoSerif-Regular.ttf").isFile)
        launcher.tap("About")
        assertEquals("${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", launcher.value("Android"))
        assertEquals("Vulkan 1.1", launcher.value("GPU"))
        launcher.tap("Copy")
        val copied = launcher.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Only the end of the first line is fixed; the text before the version may vary.
        assertTrue(copied, copied.lines().first().endsWith(" Recompiled v0.4.6-2-g3f9d063 (Android)"))
        assertTrue(copied, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" in copied)
        assertEquals(launcher.getString(R.string.about_copied), ShadowToast.getTextOfLatestToast())
        // A gone last child leaves the rest of the panel to the visible one.
        val panel = launcher.screen.all().filterIsInstance<PanelLayout>().single()
        // Child 1 is the scrolling content whose height must not shrink.
        val scroll = panel.getChildAt(1)
        val height = scroll.height
        panel.addView(View(launcher).apply { visibility = View.GONE })
        // Re-measuring and re-laying out makes the new gone child take part in the panel's layout
        // pass.
        panel.measure(exactly(panel.width), exactly(panel.height))
        panel.layout(panel.left, panel.top, panel.right, panel.bottom)
        assertEquals(height, scroll.height)
    }
}
