/*
 * Tests touch controls in four places: TouchControlsView's layout text, the TouchLayoutActivity
 * editor, the overlay in GameActivity, and the launcher's Touch controls section. A layout is
 * stored in config under "touch_layout" as ';'-separated controls. Each control is id:x:y:size
 * percent, with an optional opacity. Views read it through reload, and the tests reload config
 * from disk to see what was saved.
 */
package org.evvonor.recompiled

import android.view.MotionEvent
import android.view.View
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TouchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Loaded from disk on each call, so a test sees only what was saved.
     */
    private fun config() = LauncherConfig.load(AppFolders(app).config)

    private fun View.touch(action: Int, x: Float, y: Float) {
        // Runs posted work after each event so the view's state is settled before the next
        // assertion.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    private fun TouchControlsView.control(id: String) = controls.first { it.id == id }

    @Test
    fun aLayoutSurvivesTextAndReloadAndSkipsControlsLeftAlone() {
        // "lb" at 150 gives scale 1.5, and only "start" carries an opacity (80). Controls left at
        // their defaults are not written, so the text comes back unchanged; with no layout it is
        // "".
        val text = "a:0.5000:0.4000:100;lb:0.1600:0.1200:150;start:0.5800:0.0800:100:80"
        val config = config().apply { this["touch_layout"] = text }
        val view = TouchControlsView(app).apply { reload(config) }
        assertEquals(0.5f, view.control("a").fx)
        assertEquals(1.5f, view.control("lb").scale)
        assertEquals(80, view.control("start").opacity)
        assertEquals(text, view.layoutText())
        assertEquals("", TouchControlsView(app).apply { reload(config().apply { remove("touch_layout") }) }.layoutText())
    }

    @Test
    fun theEditorMovesResizesAndFadesAControlAndSavesIt() {
        val screen = Robolectric.buildActivity(TouchLayoutActivity::class.java).setup()
        val editor = screen.get()
        val controls = editor.screen.all().filterIsInstance<TouchControlsView>().single()
        val b = controls.control("b")
        // A press on a control's centre selects it; moving to the view's middle drags it there,
        // which is why the saved text starts with "b:0.5".
        controls.touch(MotionEvent.ACTION_DOWN, b.rect.centerX(), b.rect.centerY())
        assertEquals(b, controls.selected)
        controls.touch(MotionEvent.ACTION_MOVE, controls.width * 0.5f, controls.height * 0.5f)
        // The two sliders are size, then opacity, in view order; tapping size's right end and
        // opacity's left end is expected to give 2.5 and 10.
        val (size, opacity) = editor.screen.all().filterIsInstance<Slider>()
        size.touch(MotionEvent.ACTION_DOWN, size.width.toFloat(), size.height / 2f)
        size.touch(MotionEvent.ACTION_UP, size.width.toFloat(), size.height / 2f)
        opacity.touch(MotionEvent.ACTION_DOWN, 0f, opacity.height / 2f)
        opacity.touch(MotionEvent.ACTION_UP, 0f, opacity.height / 2f)
        assertEquals(2.5f, b.scale)
        assertEquals(10, b.opacity)
        editor.tap("Done")
        assertTrue(editor.isFinishing)
        // The layout is read from config only after the activity is paused.
        screen.pause()
        val saved = config()["touch_layout"]!!
        assertTrue(saved, saved.startsWith("b:0.5"))
        assertEquals(saved, TouchControlsView(app).apply { reload(config()) }.layoutText())
    }

    @Test
    fun inGameATouchPressesAndTheOverlayHides() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val touch = game.screen.all().filterIsInstance<TouchControlsView>().single()
        val a = touch.control("a")
        val hide = touch.control("hide")
        touch.touch(MotionEvent.ACTION_DOWN, a.rect.centerX(), a.rect.centerY())
        assertTrue(a.pressed)
        touch.touch(MotionEvent.ACTION_UP, a.rect.centerX(), a.rect.centerY())
        assertFalse(a.pressed)
        // A full tap on "hide" hides the overlay, so "a" no longer presses. A press on "hide"
        // alone brings it back, and "a" presses again.
        touch.touch(MotionEvent.ACTION_DOWN, hide.rect.centerX(), hide.rect.centerY())
        touch.touch(MotionEvent.ACTION_UP, hide.rect.centerX(), hide.rect.centerY())
        touch.touch(MotionEvent.ACTION_DOWN, a.rect.centerX(), a.rect.centerY())
        assertFalse(a.pressed)
        touch.touch(MotionEvent.ACTION_DOWN, hide.rect.centerX(), hide.rect.centerY())
        touch.touch(MotionEvent.ACTION_DOWN, a.rect.centerX(), a.rect.centerY())
        assertTrue(a.pressed)

        // Setting "touch_show" to "false" and reloading makes the view gone.
        touch.reload(config().apply { this["touch_show"] = "false" })
        assertEquals(View.GONE, touch.visibility)
    }

    @Test
    fun theSectionSavesItsSettingsAndResetsTheLayout() {
        config().apply {
            this["touch_layout"] = "a:0.5000:0.4000:100"
            save()
        }
        val launcher = launch()
        launcher.tap("Touch controls")
        // Each tap changes a setting once: show switches to No, and padding is expected to read 8
        // dp.
        launcher.tap("Show touch controls")
        launcher.tap("Screen padding")
        assertEquals("No", launcher.value("Show touch controls"))
        assertEquals("8 dp", launcher.value("Screen padding"))
        // Reset removes only the layout; the show setting stays "false".
        launcher.tap("Reset layout")
        assertNull(config()["touch_layout"])
        assertEquals("false", config()["touch_show"])
        launcher.tap("Edit layout")
        assertEquals(TouchLayoutActivity::class.java.name,
            org.robolectric.Shadows.shadowOf(launcher).nextStartedActivity.component!!.className)
    }
}
