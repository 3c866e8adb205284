package org.evvonor.recompiled

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Walks a connected pad through every button and motion so the player can assign their own.
 * Callers supply the views and react through [onSaved].
 */
class ControllerSetup(
    private val context: Context,
    private val setups: SdlPad.Setups,
    private val views: Views,
    private val onSaved: () -> Unit,
) {
    /** The views it drives. */
    class Views(
        val pad: TextView,
        val start: View,
        val forget: View,
        val prompt: TextView,
        val skip: View,
        val stop: View,
        val message: TextView,
        val rows: LinearLayout,
    )

    /**
     * Order sets the guided sequence, and each index also picks the matching label, prompt and
     * row, so keep those resources in the same order.
     */
    private val steps = listOf(
        Step("a", Kind.BUTTON), Step("b", Kind.BUTTON),
        Step("x", Kind.BUTTON), Step("y", Kind.BUTTON),
        Step("leftshoulder", Kind.BUTTON), Step("rightshoulder", Kind.BUTTON),
        Step("lefttrigger", Kind.TRIGGER), Step("righttrigger", Kind.TRIGGER),
        Step("back", Kind.BUTTON), Step("start", Kind.BUTTON),
        Step("leftstick", Kind.BUTTON), Step("rightstick", Kind.BUTTON),
        Step("dpup", Kind.BUTTON), Step("dpdown", Kind.BUTTON),
        Step("dpleft", Kind.BUTTON), Step("dpright", Kind.BUTTON),
        Step("-lefty", Kind.STICK), Step("+lefty", Kind.STICK),
        Step("-leftx", Kind.STICK), Step("+leftx", Kind.STICK),
        Step("-righty", Kind.STICK), Step("+righty", Kind.STICK),
        Step("-rightx", Kind.STICK), Step("+rightx", Kind.STICK),
        Step("guide", Kind.BUTTON),
    )

    // Row labels; the final setup step is the Guide one.
    private val labels = context.resources.getStringArray(R.array.setup_labels).toList()
    /**
     * Index of the last step, 24 with the list above.
     */
    private val GUIDE = steps.size - 1
    private var prompts = context.resources.getStringArray(R.array.setup_prompts).toList()

    /**
     * Tapping a row captures just that one control, without moving on to the next.
     */
    private val rows = Rows(context, views.rows, labels, { listen(it, false) })

    private var device: InputDevice? = null
    private var saved = false
    private val raw = SdlPad.Raw()
    private var fields: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * -1 means idle; any other value is the index of the step being captured.
     */
    private var listening = -1
    private var sequence = false
    private var since = 0L
    private var rest = FloatArray(0)
    private var armed = false

    // A button seen during a trigger step, held back briefly in case an axis follows.
    private var pending: String? = null
    private var pendingSince = 0L

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs check() every 100 ms while listening, so the timeout and the neutral wait advance even
     * when no input arrives.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (listening < 0) return
            check()
            show()
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Skip moves to the next step, or stops after the last one. Forget drops the saved setup and
     * reloads the defaults.
     */
    init {
        views.start.setOnClickListener { listen(0, true) }
        views.stop.setOnClickListener { stop() }
        views.skip.setOnClickListener {
            if (listening + 1 < steps.size) listen(listening + 1, true) else stop()
        }
        views.forget.setOnClickListener {
            device?.let { setups.remove(it) }
            message(R.string.setup_forgotten)
            load(device)
            onSaved()
            show()
        }
    }

    /** Switch every control label to PlayStation names, or back. */
    fun setPlayStation(ps: Boolean) {
        // Starts from the base prompts on every call, so switching PlayStation off restores them.
        // The PS array overwrites only as many entries as it has.
        val p = context.resources.getStringArray(R.array.setup_prompts).toMutableList()
        ButtonNames.long(context, ps).forEachIndexed { index, v -> rows.label(index, v) }
        rows.label(GUIDE, if (ps) "PS" else labels[GUIDE])
        if (ps) {
            context.resources.getStringArray(R.array.setup_prompts_ps)
                .forEachIndexed { index, v -> p[index] = v }
            p[GUIDE] = context.getString(R.string.setup_prompt_ps_button)
        }
        prompts = p
    }

    /** Reload whatever is connected unless listening, then redraw. */
    fun refresh() {
        // Skipped while listening so a capture in progress keeps its fields.
        if (listening < 0) load(raw.device ?: PadState.connectedPad())
        show()
    }

    /** Stop listening and the detection loop. */
    fun pause() = stop()

    val isListening: Boolean get() = listening >= 0

    private fun load(d: InputDevice?) {
        device = d
        val fields = d?.let { setups.fields(it) }
        // True only when a stored setup exists. Otherwise the pad's defaults are built and parsed
        // back into an editable map.
        saved = fields != null
        this.fields = fields ?: d?.let { SdlPad.parseFields(SdlPad.buildFields(SdlPad.defaultFields(it))) }
            ?: LinkedHashMap()
    }

    private fun listen(step: Int, sequence: Boolean) {
        val d = raw.device ?: PadState.connectedPad() ?: run {
            message(R.string.setup_no_pad)
            return
        }
        // A different pad starts from its own bindings.
        if (device?.id != d.id) load(d)
        listening = step
        this.sequence = sequence
        since = SystemClock.uptimeMillis()
        armed = false
        pending = null
        // The axes when a single capture or a guided sequence starts become the neutral pose that
        // movement is measured from; later steps keep it, so a control still held must be let go.
        if (!sequence || step == 0 || rest.size != raw.axes.size) rest = raw.axes.copyOf()
        views.message.text = ""
        // Removing before posting keeps a single tick loop running.
        handler.removeCallbacks(tick)
        handler.post(tick)
        show()
    }

    private fun stop() {
        listening = -1
        sequence = false
        handler.removeCallbacks(tick)
        show()
    }

    private fun message(id: Int) {
        views.message.text = context.getString(id)
    }

    /** Feed a key event, called from the owning activity. */
    fun onKey(event: KeyEvent): Boolean {
        if (!raw.onKey(event)) return false
        if (listening < 0) return false
        // Events from another pad switch the capture to that pad.
        if (raw.device?.id != device?.id) load(raw.device)
        check()
        show()
        return true
    }

    /** Feed a motion event, called from the owning activity. */
    fun onMotion(event: MotionEvent): Boolean {
        if (!raw.onMotion(event)) return false
        // A change in axis count invalidates the old neutral pose.
        if (rest.size != raw.axes.size) rest = raw.axes.copyOf()
        if (listening < 0) return false
        check()
        return true
    }

    private fun released(): Boolean {
        if (raw.buttons.any { it }) return false
        // Axes missing from rest are treated as resting at 0.
        for (i in raw.axes.indices) if (Math.abs(raw.axes[i] - rest.getOrElse(i) { 0f }) > LET_GO) return false
        return true
    }

    private fun check() {
        if (listening < 0) return
        val now = SystemClock.uptimeMillis()
        if (now - since > LISTEN_MS) {
            stop()
            message(R.string.setup_timeout)
            return
        }
        if (!armed) {
            // Require a neutral pad so a held button or trigger cannot satisfy the capture.
            if (released()) armed = true
            else if (now - since > 1500) {
                // Axes that are still off rest after 1.5 s with no button held are taken as the
                // neutral pose.
                if (raw.buttons.none { it }) {
                    // No button held after the wait, so use this pose as neutral.
                    rest = raw.axes.copyOf()
                    armed = true
                }
            }
            return
        }
        val step = steps[listening]
        // The lowest-numbered held button wins, for example "b3".
        val pressed = raw.buttons.indexOfFirst { it }.takeIf { it >= 0 }?.let { "b$it" }
        var moved: String? = null
        // Starting at PRESSED means only travel over 0.5 counts, and the axis that moved furthest
        // wins.
        var strength = PRESSED
        for (i in raw.axes.indices) {
            val d = Math.abs(raw.axes[i] - rest.getOrElse(i) { 0f })
            if (d <= strength) continue
            strength = d
            moved = when {
                // Rests at the negative end, so the whole axis is used.
                step.kind == Kind.TRIGGER && rest.getOrElse(i) { 0f } < -PRESSED -> "a$i"
                // Rests at the positive end, so the whole axis is used inverted.
                step.kind == Kind.TRIGGER && rest.getOrElse(i) { 0f } > PRESSED -> "a$i~"
                // The sign follows the direction of travel. For example, axis 2 going from 0 to
                // 0.8 gives "+a2".
                raw.axes[i] > rest.getOrElse(i) { 0f } -> "+a$i"
                else -> "-a$i"
            }
        }
        val found = when (step.kind) {
            Kind.BUTTON -> pressed ?: moved
            Kind.STICK -> moved ?: pressed
            // A button alone is taken only if it is still pending after 200 ms with no axis
            // moving. The first button seen is the one bound.
            Kind.TRIGGER -> when {
                moved != null -> moved
                pressed != null -> {
                    // Wait to see whether an axis moves too before taking the button.
                    val held = pending
                    if (held == null) {
                        pending = pressed
                        pendingSince = now
                        null
                    } else if (now - pendingSince > 200) held else null
                }
                else -> null
            }
        }
        if (found != null) {
            set(listening, found)
            if (sequence && listening + 1 < steps.size) listen(listening + 1, true)
            else {
                if (sequence) message(R.string.setup_done)
                stop()
            }
        }
    }

    private fun set(step: Int, input: String) {
        // Without a device nothing is bound or saved.
        val d = device ?: return
        // One input, one binding: free the slot it vacates before writing the new one.
        fields.keys.toList().forEach { if (fields[it] == input) fields.remove(it) }
        fields[steps[step].field] = input
        setups.save(d, fields)
        saved = true
        onSaved()
    }

    private enum class Kind { BUTTON, TRIGGER, STICK }

    private class Step(val field: String, val kind: Kind)

    private fun describe(input: String?): String {
        if (input.isNullOrEmpty()) return context.getString(R.string.setup_not_set)
        return when {
            input[0] == 'b' -> context.getString(R.string.setup_input_button, input.substring(1))
            // "+a2" shows as "2 +". A trigger input such as "a4~" shows as "4~".
            input[0] == '+' || input[0] == '-' -> context.getString(
                R.string.setup_input_axis,
                input.substring(2) + " " + input[0],
            )
            else -> context.getString(R.string.setup_input_axis, input.substring(1))
        }
    }

    private fun show() {
        val d = device
        views.pad.text = if (d == null) context.getString(R.string.setup_no_pad)
        else context.getString(
            if (saved) R.string.setup_uses_yours else R.string.setup_uses_default,
            d.name,
        )
        // This local shadows the field; this.listening is still the step index.
        val listening = listening >= 0
        views.start.visibility = if (!listening && d != null) View.VISIBLE else View.GONE
        views.forget.visibility = if (!listening && saved) View.VISIBLE else View.GONE
        views.stop.visibility = if (listening) View.VISIBLE else View.GONE
        views.skip.visibility = if (listening && sequence) View.VISIBLE else View.GONE
        views.prompt.visibility = if (listening) View.VISIBLE else View.GONE
        if (listening) {
            // With 2500 ms elapsed: 7500 / 1000 + 1 = 8 seconds shown.
            val seconds = ((LISTEN_MS - (SystemClock.uptimeMillis() - since)) / 1000 + 1).coerceIn(0, 10)
            views.prompt.text = context.getString(R.string.setup_listening, prompts[this.listening], seconds) +
                if (armed) "" else "\n" + context.getString(R.string.setup_let_go)
        }
        views.rows.visibility = if (d != null) View.VISIBLE else View.GONE
        steps.indices.forEach { i ->
            val bound = fields[steps[i].field]
            val text = when {
                i == this.listening -> "…"
                else -> describe(bound)
            }
            rows.set(i, text, bound.isNullOrEmpty(), i == this.listening)
        }
    }

    companion object {
        /** How long one listen waits before giving up. */
        const val LISTEN_MS = 10_000L
        /** How close every axis must be to rest for the pad to count as released. */
        private const val LET_GO = 0.25f
        /** How far an axis must travel from rest to count as the press. */
        private const val PRESSED = 0.5f
    }
}
