package org.evvonor.recompiled

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the launcher on a landscape phone screen, opens each section in turn, prints what each
 * shows and saves a screenshot to target/launcher.png. Run it with `mvn -B test -Dtest=LauncherStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
class LauncherStart {
    @Test
    fun start() {
        device()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val names = listOf(R.string.section_game, R.string.section_dlc, R.string.section_shaders,
            R.string.section_controller, R.string.section_touch, R.string.section_gpu, R.string.section_saves,
            R.string.section_episodes, R.string.section_achievements, R.string.section_about)
            .map(launcher::getString).filter(launcher::shows)
        for (name in names) {
            launcher.tap(name)
            println("== $name")
            launcher.screen.texts().drop(names.size + 1).forEach { println("   $it") }
        }
        launcher.tap(names[0])
        val root = launcher.screen
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/launcher.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/launcher.png")
    }
}
