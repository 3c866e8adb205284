/*
 * Tests how SdlPad reads binding strings from live input, writes and parses field text, and builds
 * default bindings from a pad's axes and keys. It also tests how PadAxes learns and forgets
 * trigger pairs. Pads come from pad(), which registers each axis with the given minimum and 1 as
 * maximum. SdlPad.Raw must first see key and motion events through onKey and onMotion; read then
 * answers from those last values.
 */
package org.evvonor.recompiled

import android.view.KeyEvent
import android.view.MotionEvent.AXIS_HAT_X
import android.view.MotionEvent.AXIS_HAT_Y
import android.view.MotionEvent.AXIS_LTRIGGER
import android.view.MotionEvent.AXIS_RTRIGGER
import android.view.MotionEvent.AXIS_RZ
import android.view.MotionEvent.AXIS_X
import android.view.MotionEvent.AXIS_Y
import android.view.MotionEvent.AXIS_Z
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdlPadTest {
    @Test
    fun readsEachBindingForm() {
        // X, Y and Z each range from -1 to 1.
        val d = pad(1, AXIS_X to -1f, AXIS_Y to -1f, AXIS_Z to -1f)
        val raw = SdlPad.Raw()
        assertTrue(raw.onKey(key(d, KeyEvent.KEYCODE_BUTTON_B, true)))
        assertTrue(raw.onMotion(move(d, AXIS_X to 0.6f, AXIS_Y to -0.4f, AXIS_Z to -1f)))
        // "bN" is a button, 1 when held: B is held, A is not.
        assertEquals(1f, raw.read("b1"))
        assertEquals(0f, raw.read("b0"))
        // "+aN" and "-aN" take one half of an axis as a magnitude: X at 0.6 gives +0.6 and -0; Y
        // at -0.4 gives -a1 = 0.4.
        assertEquals(0.6f, raw.read("+a0"), 1e-6f)
        assertEquals(0f, raw.read("-a0"))
        assertEquals(0.4f, raw.read("-a1"), 1e-6f)
        // A bare "aN" maps -1..1 onto 0..1, so (0.6 + 1) / 2 = 0.8; the trailing "~" inverts it to
        // 1 - 0.8 = 0.2.
        assertEquals(0.8f, raw.read("a0"), 1e-6f)
        assertEquals(0.2f, raw.read("a0~"), 1e-6f)
        // Z rests at -1, which maps to (−1 + 1) / 2 = 0.
        assertEquals(0f, raw.read("a2"))
        // Null, empty, a missing button, an axis the pad lacks, a wrong prefix and a missing
        // number all read 0.
        for (unknown in listOf(null, "", "b99", "+a7", "x1", "a")) assertEquals(0f, raw.read(unknown))
    }

    @Test
    fun fieldsRoundTripSkippingMalformedParts() {
        val text = SdlPad.buildFields(linkedMapOf("a" to "b0", "lefttrigger" to "+a4"))
        assertEquals("a:b0,lefttrigger:+a4", text)
        // Parts without a colon, with an empty key or with an empty value are dropped; later valid
        // parts are still kept.
        assertEquals(listOf("a" to "b0", "lefttrigger" to "+a4", "x" to "b2"),
            SdlPad.parseFields("$text,broken,:b3,y:,x:b2").toList())
    }

    @Test
    fun defaultFieldsTakeAnalogTriggersAndTheRightStick() {
        val keys = intArrayOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_DPAD_UP)
        // Axis order X, Y, Z, RZ, LTRIGGER, RTRIGGER gives positions 0 to 5.
        val fields = SdlPad.defaultFields(pad(2, AXIS_RTRIGGER to 0f, AXIS_X to -1f, AXIS_Y to -1f, AXIS_Z to -1f,
            AXIS_RZ to -1f, AXIS_LTRIGGER to 0f, keys = keys))
        // B is not on the pad, so it gets no field. A button's number does not come from its place
        // in the key list: DPAD_UP is third in the list yet reads b12.
        assertEquals("b0", fields["a"])
        assertNull(fields["b"])
        assertEquals("b12", fields["dpup"])
        assertEquals("-a1", fields["-lefty"])
        // Z and RZ become the right stick's two axes.
        assertEquals("+a2", fields["+rightx"])
        assertEquals("-a3", fields["-righty"])
        // The analog trigger axes, ranging from 0 to 1, are taken over the L2 key.
        assertEquals("+a4", fields["lefttrigger"])
        assertEquals("+a5", fields["righttrigger"])
    }

    @Test
    fun defaultFieldsTakeTheHatWithoutDpadKeys() {
        val fields = SdlPad.defaultFields(pad(3, AXIS_X to -1f, AXIS_Y to -1f, AXIS_HAT_X to -1f, AXIS_HAT_Y to -1f,
            keys = intArrayOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_R2)))
        // With no D-pad keys, the hat axes at positions 2 and 3 drive the D-pad: up and down from
        // HAT_Y, left from HAT_X.
        assertEquals("-a3", fields["dpup"])
        assertEquals("+a3", fields["dpdown"])
        assertEquals("-a2", fields["dpleft"])
        // With no trigger axis, the R2 key is used as b7; with no Z or RZ axis, there is no right
        // stick.
        assertEquals("b7", fields["righttrigger"])
        assertNull(fields["-rightx"])
    }

    @Test
    fun padAxesLearnsARestingTriggerPairAndForgetsOnANewPad() {
        val triggers = pad(4, AXIS_X to -1f, AXIS_Y to -1f, AXIS_Z to -1f, AXIS_RZ to -1f)
        val axes = PadAxes()
        // Z and RZ resting at their -1 minimum in the event are learned as one trigger pair.
        axes.learn(triggers, move(triggers, AXIS_Z to -1f, AXIS_RZ to -1f))
        assertEquals(listOf(AXIS_Z to AXIS_RZ), axes.triggerPairs)
        val stick = pad(5, AXIS_X to -1f, AXIS_Y to -1f, AXIS_Z to -1f, AXIS_RZ to -1f)
        // A new device id resets what was learned; Z and RZ off their minimum give no pair.
        axes.learn(stick, move(stick, AXIS_Z to 0.1f, AXIS_RZ to -0.2f))
        assertEquals(5, axes.learnedFor)
        assertEquals(emptyList<Any>(), axes.triggerPairs)
    }
}
