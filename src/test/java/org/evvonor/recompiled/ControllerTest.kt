package org.evvonor.recompiled

import android.view.KeyEvent
import android.view.MotionEvent.AXIS_HAT_X
import android.view.MotionEvent.AXIS_HAT_Y
import android.view.MotionEvent.AXIS_LTRIGGER
import android.view.MotionEvent.AXIS_RTRIGGER
import android.view.MotionEvent.AXIS_RX
import android.view.MotionEvent.AXIS_RY
import android.view.MotionEvent.AXIS_RZ
import android.view.MotionEvent.AXIS_X
import android.view.MotionEvent.AXIS_Y
import android.view.MotionEvent.AXIS_Z
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerTest {
    private fun controller() = launch().apply { tap("Controller") }

    private fun LauncherActivity.press(pad: android.view.InputDevice, vararg codes: Int) {
        for (code in codes) dispatchKeyEvent(key(pad, code, true))
        for (code in codes) dispatchKeyEvent(key(pad, code, false))
        idle()
    }

    private fun LauncherActivity.config() = LauncherConfig.load(AppFolders(this).config)

    @Test
    fun remappingSwapsButtonsAndResetAllClearsThem() {
        val pad = pad(2)
        val launcher = controller()
        launcher.tap("A")
        launcher.press(pad, KeyEvent.KEYCODE_BUTTON_B)
        assertEquals("b", launcher.config()["pad.a"])
        assertEquals("a", launcher.config()["pad.b"])
        assertEquals("B", launcher.value("A"))
        launcher.tap("Reset all")
        assertNull(launcher.config()["pad.a"])
        assertEquals("A", launcher.value("A"))
    }

    @Test
    fun theMenuTakesAChordOrAPreset() {
        val pad = pad(3)
        val launcher = controller()
        launcher.tap("Open the menu")
        launcher.press(pad, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START)
        assertEquals("back+start", launcher.config()["menu_button"])
        assertEquals("Back + Start", launcher.value("Open the menu"))
        launcher.tap("Menu button")
        choose("Guide")
        assertEquals("guide", launcher.config()["menu_button"])
    }

    @Test
    fun playStationPromptsRelabelTheRows() {
        val launcher = controller()
        launcher.tap("Button prompts")
        assertEquals("playstation", launcher.config()["button_prompts"])
        assertEquals("PlayStation", launcher.value("Button prompts"))
        assertEquals("Circle", launcher.value("Circle"))
        assertTrue(launcher.shows("Cross"))
        assertTrue(launcher.shows("L1"))
    }

    @Test
    fun setupCapturesAButtonAndATriggerForThePad() {
        val pad = pad(4, AXIS_X to -1f, AXIS_Y to -1f, AXIS_Z to -1f, AXIS_RZ to -1f)
        val launcher = controller()
        launcher.dispatchGenericMotionEvent(move(pad, AXIS_Z to -1f, AXIS_RZ to -1f))
        launcher.tap("Start setup")
        launcher.press(pad, KeyEvent.KEYCODE_BUTTON_C)
        repeat(5) { launcher.tap("Skip") }
        // Pulled and let go, as a player answers; the let-go is not taken for the right trigger.
        launcher.dispatchGenericMotionEvent(move(pad, AXIS_Z to 1f, AXIS_RZ to -1f))
        launcher.dispatchGenericMotionEvent(move(pad, AXIS_Z to -1f, AXIS_RZ to -1f))
        launcher.dispatchGenericMotionEvent(move(pad, AXIS_Z to -1f, AXIS_RZ to 1f))
        idle()
        launcher.tap("Stop")
        val setups = SdlPad.Setups(File(AppFolders(launcher).root, "pad_setups.txt"))
        val fields = setups.fields(pad)!!
        assertEquals("b17", fields["a"])
        assertEquals("a2", fields["lefttrigger"])
        assertEquals("a3", fields["righttrigger"])

        val state = PadState().apply { this.setups = setups }
        state.onKey(key(pad, KeyEvent.KEYCODE_BUTTON_C, true))
        assertTrue(state.down(PadState.A))
        state.onMotion(move(pad, AXIS_Z to 1f, AXIS_RZ to -1f))
        assertEquals(1f, state.lt)
        assertTrue(state.down(PadState.LT))

        launcher.tap("Forget")
        assertNull(setups.fields(pad))
        assertTrue(launcher.shows(launcher.getString(R.string.setup_uses_default, pad.name)))
        assertFalse(launcher.shows("Forget"))
    }

    @Test
    fun vibrationWithNoPadSaysSo() {
        val launcher = controller()
        launcher.tap("Vibration")
        assertEquals("150", launcher.config()["vibration"])
        assertTrue(launcher.shows(launcher.getString(R.string.pad_no_vibration)))
    }

    @Test
    fun padStateReadsTriggersTheHatAndTheRightStick() {
        val triggers = pad(5, AXIS_X to -1f, AXIS_Y to -1f, AXIS_LTRIGGER to 0f, AXIS_RTRIGGER to 0f,
            AXIS_HAT_X to -1f, AXIS_HAT_Y to -1f)
        val state = PadState()
        state.onMotion(move(triggers, AXIS_LTRIGGER to 0.1f, AXIS_RTRIGGER to 0.2f, AXIS_HAT_X to -1f, AXIS_HAT_Y to 1f))
        assertFalse(state.down(PadState.LT))
        assertTrue(state.down(PadState.RT))
        assertTrue(state.down(PadState.LEFT))
        assertTrue(state.down(PadState.DOWN))
        assertFalse(state.down(PadState.UP))

        // Z/RZ resting at -1 are triggers, so the right stick is RX/RY.
        val both = pad(6, AXIS_X to -1f, AXIS_Y to -1f, AXIS_Z to -1f, AXIS_RZ to -1f, AXIS_RX to -1f, AXIS_RY to -1f)
        state.onMotion(move(both, AXIS_Z to -1f, AXIS_RZ to -1f, AXIS_RX to 0.5f, AXIS_RY to 0.25f))
        assertEquals(0.5f, state.rx)
        assertEquals(-0.25f, state.ry)
        assertEquals(0f, state.lt)
    }

    @Test
    fun menuButtonsRoundTripAndSkipUnknownNames() {
        val config = launch().config()
        config["menu_button"] = "guide+start"
        val mask = PadState.menuButtons(config)
        assertEquals((1 shl PadState.GUIDE) or (1 shl PadState.START), mask)
        PadState.setMenuButtons(config, mask or (1 shl PadState.BACK))
        assertEquals("guide+back+start", config["menu_button"])
        config["menu_button"] = "back+turbo"
        assertEquals(1 shl PadState.BACK, PadState.menuButtons(config))
        PadState.setMenuButtons(config, 0)
        assertEquals("off", config["menu_button"])
    }
}
