package org.evvonor.recompiled

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Button-remapping panel: tap a gamepad button, press the button to use for it.
 *  Persists to the `pad.*` slots. */
class ButtonRemap(
    private val context: Context,
    private val config: () -> LauncherConfig,
    private val pad: PadState,
    private val prompt: TextView,
    list: LinearLayout,
    private val onChanged: () -> Unit
) {
    private var ps = false
    private var shortNames = ButtonNames.short(context, false)
    private var names = ButtonNames.long(context, false)
    /**
     * The menu row resets to no combo; other rows reset to themselves.
     */
    private val rows = Rows(context, list, names + context.getString(R.string.menu_row), ::listen) { i ->
        if (i == MENU) setMenu(0) else setSource(i, i)
    }

    fun setPlayStation(ps: Boolean) {
        this.ps = ps
        shortNames = ButtonNames.short(context, ps)
        names = ButtonNames.long(context, ps)
        names.forEachIndexed { i, s -> rows.label(i, s) }
        show()
    }

    // -1 = idle, otherwise the target button; MENU = menu row
    private var listening = -1
    // |held| is the buttons still down since listening started (ignored until released);
    // |chord| accumulates new presses on the menu row, saved on full release.
    private var held = 0
    private var chord = 0
    private var since = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (listening < 0) return
            if (SystemClock.uptimeMillis() - since > 10000) {
                stop()
                prompt.visibility = View.VISIBLE
                prompt.text = context.getString(R.string.setup_timeout)
            } else {
                show()
                handler.postDelayed(this, 250)
            }
        }
    }

    /** The menu combo as short button names joined with " + ", or the off label. */
    fun menuLabel(mask: Int) = if (mask == 0) context.getString(R.string.menu_off)
    else buildList {
        // Bit 16 is the guide button and is listed ahead of bits 0 to 15.
        if (mask and (1 shl PadState.GUIDE) != 0) add(if (ps) "PS" else context.getString(R.string.menu_guide))
        (0 until PadState.COUNT).forEach { if (mask and (1 shl it) != 0) add(shortNames[it]) }
    }.joinToString(" + ")

    private fun setMenu(mask: Int) {
        PadState.setMenuButtons(config(), mask)
        onChanged()
    }

    val isListening get() = listening >= 0

    internal fun listen(target: Int) {
        listening = target
        since = SystemClock.uptimeMillis()
        // Buttons already down, such as the one that opened this row, are ignored until released.
        held = pad.buttons
        chord = 0
        // Removing first keeps a repeated listen() from running two tick loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
        show()
    }

    /** Stop listening. */
    fun stop() {
        listening = -1
        handler.removeCallbacks(tick)
        show()
    }

    /** The pad just moved: fold it into |held|, advance the chord, keep the rows fresh.
     *  Returns false when not listening. */
    fun onPad(): Boolean {
        if (listening < 0) return false
        held = held and pad.buttons      // forget buttons released since listening started
        if (listening == MENU) {
            chord = chord or (pad.buttons and held.inv())
            when {
                // Saves only once every button in the chord is up; new presses before that widen
                // the chord.
                chord != 0 && pad.buttons and chord == 0 -> {
                    // Full release: save the combo and leave the row
                    stop()
                    setMenu(chord)
                    return true
                }
                else -> show()
            }
        } else {
            // Lowest newly pressed button, ignoring any held since listening started
            val pressed = pad.buttons and held.inv() and PadState.CONTROLS
            // Saving before stop() means its redraw already shows the new source.
            if (pressed != 0) { setSource(listening, pressed.countTrailingZeroBits()); stop() }
        }
        return true
    }

    /** Point |target| at |source|, swapping with its current holder so every button still
     *  has exactly one source. */
    private fun setSource(target: Int, source: Int) {
        val cfg = config()
        val map = PadState.map(cfg)
        // Any other button that already used `source` takes this target's old source, so the map
        // stays one-to-one; e.g. pointing A at B also points B at A.
        for (i in 0 until PadState.COUNT) if (i != target && map[i] == source) map[i] = map[target]
        map[target] = source
        for (i in 0 until PadState.COUNT) {
            val key = "pad.${PadState.NAMES[i]}"
            // Only entries that differ from 1:1 are stored; identity entries are removed rather
            // than written.
            if (map[i] != i) cfg.set(key, PadState.NAMES[map[i]]) else cfg.remove(key)
        }
        onChanged()
    }

    /** Back to 1:1, including the menu combo. */
    fun resetAll() {
        val cfg = config()
        for (i in 0 until PadState.COUNT) cfg.remove("pad.${PadState.NAMES[i]}")
        cfg.remove("menu_button")
        stop()
        onChanged()
    }

    fun show() {
        val map = PadState.map(config())
        prompt.visibility = if (listening >= 0) View.VISIBLE else View.GONE
        if (listening >= 0) {
            // Rounds up and clamps: 0 ms elapsed gives 11, shown as 10; 9500 ms gives 1.
            val secs = ((10000 - (SystemClock.uptimeMillis() - since)) / 1000 + 1).coerceIn(0, 10)
            prompt.text = context.getString(
                R.string.remap_listening, if (listening == MENU) context.getString(R.string.menu_row) else names[listening], secs)
        }
        for (i in 0 until PadState.COUNT) {
            rows.set(i, if (i == listening) "…" else shortNames[map[i]], map[i] == i, i == listening)
        }
        val menu = PadState.menuButtons(config())
        rows.set(MENU, when (listening) {
            MENU -> if (chord == 0) "…" else "${menuLabel(chord)} …"
            else -> menuLabel(menu)
        }, menu == 0, listening == MENU)
    }

    companion object {
        const val MENU = 16
    }
}
