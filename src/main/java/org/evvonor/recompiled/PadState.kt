/*
 * Tracks one gamepad as a bitmask of logical controls plus analog stick and trigger values,
 * updated from the activity's key and motion events. onKey and onMotion first hand each event to
 * SdlPad.Raw. If the event's device has a saved setup, looked up through setups and cached per
 * device id, applySetup rebuilds every button and axis from the recorded fields. Otherwise key
 * codes map through KEYS, and motion events read the left stick from X/Y, pick a right stick from
 * STICK_PAIRS, and read triggers from standard axes or from the pairs PadAxes lists in
 * triggerPairs. The companion holds the control indices, name tables, device filtering, and
 * helpers that turn the "menu_button" and "pad.*" config values into masks and back.
 */
package org.evvonor.recompiled

import android.os.Build
import android.os.VibrationEffect
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Live gamepad state: a logical 16-control bitmask plus a guide bit, and four analog axes and two
 * triggers, fed by the activity's key/motion dispatch. When the device has a saved setup, its raw
 * events drive everything; otherwise sticks, triggers and the hat are auto-detected.
 *
 * [GUIDE] is index 16, just past the 16 regular controls.
 */
class PadState {

    /** Bitmask of logical buttons currently held (bit 0..[GUIDE]). */
    var buttons = 0

    // Analog axes, each in [-1, 1].
    var lx = 0f
    var ly = 0f
    var rx = 0f
    var ry = 0f

    // Triggers, each in [0, 1].
    var lt = 0f
    var rt = 0f

    /** True while logical [control]'s bit is set. */
    fun down(control: Int): Boolean = (buttons shr control) and 1 != 0

    /** Sets/clears logical [control]. */
    private fun set(control: Int, on: Boolean) {
        // Touches only one bit: from 0, turning on control 6 gives 0x40, and turning it off again
        // clears just that bit and leaves the others as they were.
        buttons = if (on) buttons or (1 shl control) else buttons and (1 shl control).inv()
    }

    /** Saved setups, for raw-event (setup-based) remaps. */
    var setups: SdlPad.Setups? = null
        set(value) {
            field = value
            // Resets the cached device id so the next setupOf call queries the new setups object
            // instead of returning the previous device's fields.
            setupFor = -1
        }

    /** Pad that produced the last handled event. */
    var device: InputDevice? = null

    /**
     * raw records the pad's raw inputs for setup-based reads; setup caches the fields for the
     * device whose id is in setupFor; axes holds the learned triggerPairs and learnedFor.
     */
    private val raw = SdlPad.Raw()
    private var setup: Map<String, String>? = null
    private var setupFor = -1
    private val axes = PadAxes()

    /**
     * Forces a fresh setup lookup on the next event without replacing setups, for when saved
     * fields change in place.
     */
    fun reloadSetup() {
        setupFor = -1
    }

    private fun setupOf(d: InputDevice?): Map<String, String>? {
        if (d == null) return null
        // The lookup runs only when the device id changes. A null result is cached too, so a pad
        // without a setup is not queried again on every event.
        if (d.id != setupFor) {
            setupFor = d.id
            setup = setups?.fields(d)
        }
        return setup
    }

    private fun read(f: Map<String, String>, s: String): Float = raw.read(f[s])

    /** A saved setup drives every named logical button and all four axes in one go. */
    private fun applySetup(f: Map<String, String>) {
        // The loop index is the logical control because SETUP_FIELDS is ordered A..RIGHT, and
        // button fields count as pressed above 0.5.
        for ((i, name) in SETUP_FIELDS.withIndex()) set(i, read(f, name) > 0.5f)
        set(GUIDE, read(f, "guide") > 0.5f)
        // The LT and RT bits from the loop's 0.5 test are overwritten just below by the lower
        // TRIGGER_THRESHOLD test on these values.
        lt = read(f, "lefttrigger")
        rt = read(f, "righttrigger")
        set(LT, lt > TRIGGER_THRESHOLD)
        set(RT, rt > TRIGGER_THRESHOLD)
        // A stick is two opposing "+axis"/"-axis" halves, each read separately. Y is negated.
        lx = read(f, "+leftx") - read(f, "-leftx")
        // Example: "-lefty" at 1 and "+lefty" at 0 gives ly = 1, so pushing up reads as positive,
        // matching the auto-detect path.
        ly = read(f, "-lefty") - read(f, "+lefty")
        rx = read(f, "+rightx") - read(f, "-rightx")
        ry = read(f, "-righty") - read(f, "+righty")
    }

    /** Feeds a key event; returns true if it was a pad button we mapped. */
    fun onKey(event: KeyEvent): Boolean {
        // With a saved setup, the pad's own raw event drives everything.
        if (raw.onKey(event)) {
            // A raw hit is used only when the device has a setup. Otherwise the event falls
            // through to the plain key-code mapping below.
            val d = setupOf(event.device)
            if (d != null) {
                device = event.device
                applySetup(d)
                return true
            }
        }
        // Key codes outside KEYS return false before the device check, so the caller can handle
        // them.
        val logical = KEYS[event.keyCode] ?: return false
        if (!isPad(event.device)) return false
        device = event.device
        // Actions other than down and up leave the bits unchanged but still report the key as
        // handled.
        when (event.action) {
            KeyEvent.ACTION_DOWN -> set(logical, true)
            KeyEvent.ACTION_UP -> set(logical, false)
        }
        // Fallback only: without an analog trigger axis, a digital trigger press is a full pull.
        if (logical == LT && !hasAnalogTrigger(event.device)) lt = if (down(LT)) 1f else 0f
        if (logical == RT && !hasAnalogTrigger(event.device)) rt = if (down(RT)) 1f else 0f
        return true
    }

    /** Trigger 0..1: an axis whose range starts below zero is rescaled from -1..1; the result is clamped. */
    private fun triggerValue(d: InputDevice?, e: MotionEvent, axis: Int): Float {
        // Example: with a range minimum of -1, a raw 0 becomes 0.5 and -1 becomes 0. A missing
        // range counts as minimum 0, so the value is used as it is, only clamped.
        val v = e.getAxisValue(axis)
        val lo = d?.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK)?.min ?: 0f
        return (if (lo < 0f) (v + 1f) / 2f else v).coerceIn(0f, 1f)
    }

    /** The pad exposes an ANALOG trigger: standard AXIS_LTRIGGER/RTRIGGER, OR brakes-as-triggers
     *  (AXIS_BRAKE/GAS), OR a learner-identified trigger axis pair. */
    private fun hasAnalogTrigger(d: InputDevice?) =
        hasAxis(d, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS) ||
            (d != null && d.id == axes.learnedFor && axes.triggerPairs.isNotEmpty())

    /** Reads both sticks + triggers from a joystick motion event. With a saved setup we use
     *  the recorded axes; otherwise we auto-detect. */
    fun onMotion(event: MotionEvent): Boolean {
        // Non-joystick and non-move events return false and leave all state untouched.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.action != MotionEvent.ACTION_MOVE) return false
        val d = event.device
        // Unlike onKey, device is recorded before the setup check, so any joystick move updates
        // it.
        device = d

        // Setup hit? Drive everything from the recorded axes.
        if (raw.onMotion(event)) {
            val f = setupOf(d)
            if (f != null) {
                applySetup(f)
                return true
            }
        }

        // Android reports stick-up as negative Y, so negating makes up positive.
        lx = event.getAxisValue(MotionEvent.AXIS_X)
        ly = -event.getAxisValue(MotionEvent.AXIS_Y)

        // Learn whatever paired axes this pad moved, then read triggers/right-stick from what the
        // learner identified.
        d?.let { axes.learn(it, event) }

        var stick: Pair<Int, Int>? = null
        // A pair already listed as a trigger pair is skipped, so a pad whose triggers report on
        // Z/RZ falls through to RX/RY. If no pair qualifies, the right stick is zeroed below.
        for (candidate in STICK_PAIRS) {
            if (hasAxis(d, candidate.first) && hasAxis(d, candidate.second) &&
                candidate !in axes.triggerPairs
            ) {
                stick = candidate
                break
            }
        }
        if (stick != null) {
            rx = event.getAxisValue(stick.first)
            ry = -event.getAxisValue(stick.second)
        } else {
            rx = 0f
            ry = 0f
        }

        // Only the first learned pair is used: its first axis drives the left trigger and its
        // second the right.
        val trig = axes.triggerPairs.firstOrNull()
        if (hasAxis(d, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE)) {
            // hasAxis passes if either axis exists, so the larger of the two readings is taken as
            // the pull.
            lt = maxOf(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE))
        } else if (trig != null) lt = triggerValue(d, event, trig.first)
        if (hasAxis(d, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)) {
            rt = maxOf(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS))
        } else if (trig != null) rt = triggerValue(d, event, trig.second)
        // The digital LT/RT bits follow the analog values only for pads with an analog trigger.
        // Other pads keep the bits onKey set from trigger key presses.
        if (hasAnalogTrigger(d)) {
            set(LT, lt > TRIGGER_THRESHOLD)
            set(RT, rt > TRIGGER_THRESHOLD)
        }

        // Presence is judged by HAT_X alone. Hat values beyond ±0.5 count as pressed, with
        // negative meaning left or up, and all four d-pad bits are rewritten on every move.
        if (hasAxis(d, MotionEvent.AXIS_HAT_X)) {
            val hx = event.getAxisValue(MotionEvent.AXIS_HAT_X)
            val hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            set(LEFT, hx < -0.5f)
            set(RIGHT, hx > 0.5f)
            set(UP, hy < -0.5f)
            set(DOWN, hy > 0.5f)
        }
        return true
    }

    /**
     * Rumbles the current (or first connected) pad for 600 ms, with amplitude scaled from [percent]
     * when the vibrator supports amplitude control.
     */
    fun vibrate(percent: Int): Boolean {
        // Before any pad event has been handled, this falls back to the first device isPad
        // accepts.
        val d = device ?: connectedPad() ?: return false
        // From API 31 the vibrator comes through the device's VibratorManager.
        val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) d.vibratorManager.defaultVibrator else @Suppress("DEPRECATION") d.vibrator
        if (!vib.hasVibrator()) return false
        // Example: percent 100 gives 128, 200 gives 256 and is capped at 255, and 0 is raised to
        // 1, keeping the amplitude inside 1..255.
        val amp = minOf(255, percent * 128 / 100).coerceAtLeast(1)
        vib.vibrate(VibrationEffect.createOneShot(600, if (vib.hasAmplitudeControl()) amp else VibrationEffect.DEFAULT_AMPLITUDE))
        return true
    }

    companion object {
        // Logical controls (bit indices of [buttons]); GUIDE is index 16, past the 16 regular controls.
        const val A = 0
        const val B = 1
        const val X = 2
        const val Y = 3
        const val LB = 4
        const val RB = 5
        /** Digital view of the left trigger: set from an analog pull past the threshold, or from a
         *  digital trigger press. */
        const val LT = 6
        const val RT = 7
        const val BACK = 8
        const val START = 9
        const val LS = 10
        const val RS = 11
        const val UP = 12
        const val DOWN = 13
        const val LEFT = 14
        const val RIGHT = 15
        const val GUIDE = 16
        /**
         * COUNT covers only the regular controls, so map and NAMES never include GUIDE.
         */
        const val COUNT = 16

        /** Mask of the 16 regular controls (without [GUIDE]). */
        const val CONTROLS = 0xFFFF

        /** Config names of the regular controls, as used in `pad.*` and "menu_button". */
        val NAMES = arrayOf(
            "a", "b", "x", "y", "lb", "rb", "lt", "rt", "back", "start",
            "ls", "rs", "up", "down", "left", "right",
        )

        // An analog trigger counts as pressed past 30/255.
        const val TRIGGER_THRESHOLD = 30f / 255f

        /** Which axes to read as a right stick, checked in order — an explicit list because devices
         *  spell it differently (Z/RZ or RX/RY). */
        val STICK_PAIRS = listOf(
            MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_RX to MotionEvent.AXIS_RY,
        )

        /** Saved-setup field for each logical button, indexed [A]..[RIGHT]. */
        val SETUP_FIELDS = listOf(
            "a", "b", "x", "y", "leftshoulder", "rightshoulder", "lefttrigger", "righttrigger",
            "back", "start", "leftstick", "rightstick", "dpup", "dpdown", "dpleft", "dpright",
        )

        /** Key codes of pad buttons and the d-pad, mapped to logical controls. */
        private val KEYS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to A,
            KeyEvent.KEYCODE_BUTTON_B to B,
            KeyEvent.KEYCODE_BUTTON_X to X,
            KeyEvent.KEYCODE_BUTTON_Y to Y,
            KeyEvent.KEYCODE_BUTTON_L1 to LB,
            KeyEvent.KEYCODE_BUTTON_R1 to RB,
            KeyEvent.KEYCODE_BUTTON_THUMBL to LS,
            KeyEvent.KEYCODE_BUTTON_THUMBR to RS,
            KeyEvent.KEYCODE_BUTTON_L2 to LT,
            KeyEvent.KEYCODE_BUTTON_R2 to RT,
            KeyEvent.KEYCODE_BUTTON_START to START,
            KeyEvent.KEYCODE_BUTTON_SELECT to BACK,
            KeyEvent.KEYCODE_BUTTON_MODE to GUIDE,
            KeyEvent.KEYCODE_DPAD_UP to UP,
            KeyEvent.KEYCODE_DPAD_DOWN to DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to RIGHT,
        )

        /** Built-in laptop/phone/touch sources we want to ignore. */
        private val BUILT_IN = listOf("uinput", "fpc", "goodix", "fingerprint", "gpio", "gf_input",
            "silead", "egis", "qwerty", "virtual", "xiaomi-touch", "touchscreen", "pmic", "keypad")

        /**
         * Passes when at least one of the listed axes has a joystick motion range on the device.
         */
        fun hasAxis(d: InputDevice?, vararg axes: Int): Boolean =
            d != null && axes.any { d.getMotionRange(it, InputDevice.SOURCE_JOYSTICK) != null }

        fun isPad(d: InputDevice?): Boolean {
            // A device counts as a pad only if it is non-virtual, has a gamepad or joystick
            // source, has no built-in name fragment, and offers an X/Y stick, a hat, or an A
            // button.
            if (d == null || d.isVirtual) return false
            if (!(d.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                        d.supportsSource(InputDevice.SOURCE_JOYSTICK))
            ) return false
            val n = d.name.lowercase()
            // The check is a substring match on the lowercased name, so any name containing
            // "keypad" or "virtual" is rejected.
            if (BUILT_IN.any { it in n }) return false
            return (d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null &&
                    d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null) ||
                    d.getMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK) != null ||
                    d.hasKeys(KeyEvent.KEYCODE_BUTTON_A)[0]
        }

        /**
         * Returns the first accepted device in getDeviceIds order.
         */
        fun connectedPad(): InputDevice? =
            InputDevice.getDeviceIds().asSequence().mapNotNull { InputDevice.getDevice(it) }.firstOrNull { isPad(it) }

        /** "menu_button" config value → logical-button mask. "+" joins a chord (guide+start, a+b);
         *  unknown names are skipped, so "off"/empty → 0 (disabled). */
        fun menuButtons(config: LauncherConfig): Int {
            var mask = 0
            // Example: "guide+start" sets bits 16 and 9, giving 0x10200. A missing value splits
            // into one empty token and yields 0. Names must match in lowercase exactly.
            for (tok in (config.get("menu_button") ?: "").split('+')) {
                if (tok == "guide") mask = mask or (1 shl GUIDE)
                else NAMES.indexOf(tok).takeIf { it >= 0 }?.let { mask = mask or (1 shl it) }
            }
            return mask
        }

        /** Writes [mask] back as the "menu_button" chord (or "off" for none): "guide" leads, then buttons. */
        fun setMenuButtons(config: LauncherConfig, mask: Int) {
            val parts = ArrayList<String>()
            if (mask and (1 shl GUIDE) != 0) parts.add("guide")
            // Guide comes first, then regular controls in index order, so BACK|START writes
            // "back+start". Bits above GUIDE are dropped.
            for (i in 0 until GUIDE) if (mask and (1 shl i) != 0) parts.add(NAMES[i])
            config.set("menu_button", parts.joinToString("+").ifEmpty { "off" })
        }

        /** The quick-pick presets offered in the menu-button dialog. */
        val MENU_PRESETS = intArrayOf(0, 1 shl GUIDE, (1 shl BACK) or (1 shl START), (1 shl LS) or (1 shl RS))

        /** The logical-button → control mapping from the profile's pad rows; an unmapped row = identity. */
        fun map(config: LauncherConfig): IntArray = IntArray(COUNT) { i ->
            val target = config.get("pad.${NAMES[i]}").orEmpty()
            // Example: pad.a = "b" gives map[0] = 1. An empty or unknown target keeps the row's
            // own index.
            NAMES.indexOf(target).takeIf { it >= 0 } ?: i
        }
    }
}
