/*
 * Full-screen editor for the touch-control layout. onCreate loads the launcher config and hides
 * the system bars. It stacks a TouchControlsView under a centred tray of size and opacity sliders
 * with Reset and Done buttons. Selecting a control calls onSelect, which enables and fills the
 * tray. User drags on the sliders go back into the selected control, and onPause writes the layout
 * text into a freshly loaded config.
 */
package org.evvonor.recompiled

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider

/**
 * Full-screen touch-control layout editor: drag/pinch the controls, tune the selected
 * control's size and opacity, and reset each one individually. Saves to
 * `touch_layout` in the launcher config on pause.
 */
class TouchLayoutActivity : AppCompatActivity() {

    /**
     * Replaced in onPause by a fresh load from disk, so name() reads whichever copy was loaded
     * last.
     */
    private lateinit var config: LauncherConfig
    private lateinit var controls: TouchControlsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folders = AppFolders(this)
        config = LauncherConfig.load(folders.config)
        val density = resources.displayMetrics.density

        // Hide the status and navigation bars so the controls can be dragged to the very
        // edges of the screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With this behaviour a swipe from the edge shows the bars only for a moment, and they
        // hide again.
        WindowInsetsControllerCompat(window, window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF1E1A16.toInt()) }
        // The padding setting is clamped to 0–64 dp before conversion, so 20 at density 2 gives 40
        // px on every side.
        val padPx = dp(config.int("screen_padding", 0).coerceIn(0, 64)).toInt()
        root.setPadding(padPx, padPx, padPx, padPx)

        controls = TouchControlsView(this, true)
        root.addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Centred tray: selection status, size slider, opacity slider, then Reset and Done.
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Paper card behind the adjustment tray.
            setBackgroundResource(R.drawable.row_background)
            setPadding(dp(14).toInt(), dp(10).toInt(), dp(14).toInt(), dp(10).toInt())
        }
        val info = TextView(this).apply {
            setTextAppearance(R.style.Text_Paper_Body)
            text = getString(R.string.touch_layout_pick)
            gravity = Gravity.CENTER
        }
        bar.addView(info)
        // Size slider; enabled once a control is selected.
        val slider = Slider(this).apply {
            valueFrom = TouchControlsView.MIN_SCALE.toFloat()
            valueTo = TouchControlsView.MAX_SCALE.toFloat()
            stepSize = 10f
            value = 100f
            isEnabled = false
            labelBehavior = LabelFormatter.LABEL_GONE
        }
        // Material sliders call this listener for programmatic changes too, with fromUser false.
        // So setting value in onSelect refreshes the label without writing the scale back to the
        // control.
        slider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) controls.setSelectedScale(value.toInt())
            // Before any control is selected the prompt text stays, because there is no name to
            // show.
            controls.selected?.let { info.text = getString(R.string.touch_layout_size, name(it), value.toInt()) }
        }
        bar.addView(slider, LinearLayout.LayoutParams((220 * density).toInt(), WRAP_CONTENT))

        // A second slider for the selected control's opacity, 10–100%.
        val opacityInfo = TextView(this).apply {
            setTextAppearance(R.style.Text_Paper_Body)
            gravity = Gravity.CENTER
        }
        bar.addView(opacityInfo)
        val opacity = Slider(this).apply {
            valueFrom = TouchControlsView.MIN_OPACITY.toFloat()
            valueTo = 100f
            stepSize = 5f
            value = TouchControlsView.DEFAULT_OPACITY.toFloat()
            isEnabled = false
            labelBehavior = LabelFormatter.LABEL_GONE
        }
        opacity.addOnChangeListener { _, value, fromUser ->
            if (fromUser) controls.setSelectedOpacity(value.toInt())
            opacityInfo.text = getString(R.string.touch_layout_size, getString(R.string.touch_opacity), value.toInt())
        }
        bar.addView(opacity, LinearLayout.LayoutParams((220 * density).toInt(), WRAP_CONTENT))
        // The listener only fires once the value changes, so the opacity label is filled once here
        // for the starting value.
        opacityInfo.text = getString(R.string.touch_layout_size, getString(R.string.touch_opacity), opacity.value.toInt())

        // Reset and Done, both Material 3 outlined buttons.
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Stays disabled until onSelect enables it, so resetSelected is only reachable once a
        // control is selected.
        val reset = button(R.string.touch_layout_reset) { controls.resetSelected() }.apply { isEnabled = false }
        actions.addView(reset)
        val done = button(R.string.touch_layout_done) { finish() }
        val doneParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = (8 * density).toInt() }
        actions.addView(done, doneParams)
        bar.addView(actions)
        root.addView(bar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        LauncherArt.applyFonts(bar)

        // Set before reload so that any selection made by the view already reaches the tray.
        controls.onSelect = { control ->
            slider.isEnabled = true
            // Quantize to the slider's 10% step so the shown label matches what snaps.
            slider.value = (Math.round(control.scale * 10) * 10).toFloat()
                .coerceIn(slider.valueFrom, slider.valueTo)
            info.text = getString(R.string.touch_layout_size, name(control), slider.value.toInt())
            opacity.isEnabled = true
            reset.isEnabled = true
            opacity.value = (control.opacity / 5 * 5).toFloat()
                .coerceIn(opacity.valueFrom, opacity.valueTo)
            opacityInfo.text = getString(R.string.touch_layout_size, getString(R.string.touch_opacity), opacity.value.toInt())
        }

        setContentView(root)
        // Runs after onSelect is set and the view is attached, so the loaded controls are placed
        // inside the padded root.
        controls.reload(config)
    }

    // A Material 3 outlined button — used for the layout editor's Reset / Done actions.
    private fun button(text: Int, onClick: () -> Unit): MaterialButton =
        MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            setText(text)
            setOnClickListener { onClick() }
        }

    /**
     * Sticks and the hide control have their own strings. Other ids are looked up by position in
     * the list of short button names. Any id that is not listed falls back to its upper-cased id,
     * so "dpad" becomes "DPAD".
     */
    private fun name(c: TouchControlsView.Control): String = when (c.id) {
        "ls" -> getString(R.string.touch_left_stick)
        "rs" -> getString(R.string.touch_right_stick)
        "hide" -> getString(R.string.touch_hide)
        else -> {
            // Each id's index picks the entry at the same index in the short-name list, so this
            // order must match that list.
            val order = listOf("a", "b", "x", "y", "lb", "rb", "lt", "rt", "back", "start")
            val i = order.indexOf(c.id)
            if (i >= 0) ButtonNames.short(this, ButtonNames.playStation(config))[i]
            else c.id.uppercase()
        }
    }

    /**
     * Saving here keeps the edit even when the activity is left by Back or Home, not only by Done.
     */
    override fun onPause() {
        super.onPause()
        // Re-read the config before writing the edited layout into it.
        val text = controls.layoutText()
        // Reloading from disk before writing means only touch_layout and the two older keys
        // change. A stale copy from onCreate would otherwise overwrite settings saved elsewhere.
        config = LauncherConfig.load(AppFolders(this).config)
        // An empty layout deletes the key instead of storing an empty value.
        if (text.isEmpty()) config.remove("touch_layout") else config["touch_layout"] = text
        // Drop the old whole-controls size and opacity keys.
        config.remove("touch_size")
        config.remove("touch_opacity")
        config.save()
    }

    /**
     * Converts dp to pixels with the display density, so 14 dp at density 2.5 gives 35 px.
     */
    private fun dp(v: Int): Float = v * resources.displayMetrics.density
}
