package org.evvonor.recompiled

import android.view.InputDevice
import android.view.MotionEvent

/**
 * Learns which of a pad's [PadState.STICK_PAIRS] are really its triggers: a pair whose ranges both
 * start at 0 or above, or whose axes are both seen at the bottom of their range at once, which a
 * resting trigger reports and a stick at rest never does.
 */
class PadAxes {
    /** The device id learned for, -1 for none. */
    var learnedFor = -1
        private set
    val triggerPairs = ArrayList<Pair<Int, Int>>()

    fun learn(d: InputDevice, e: MotionEvent) {
        // A new device forgets what was learned for the last one.
        if (d.id != learnedFor) {
            learnedFor = d.id
            triggerPairs.clear()
        }
        for (pair in PadState.STICK_PAIRS) {
            if (pair in triggerPairs) continue
            val first = d.getMotionRange(pair.first, InputDevice.SOURCE_JOYSTICK) ?: continue
            val second = d.getMotionRange(pair.second, InputDevice.SOURCE_JOYSTICK) ?: continue
            if ((first.min >= 0f && second.min >= 0f) ||
                (e.getAxisValue(pair.first) <= -0.9f && e.getAxisValue(pair.second) <= -0.9f)
            ) triggerPairs.add(pair)
        }
    }
}
