/*
 * Draws a live gamepad diagnostic from fields the caller sets: the state, the control remapping,
 * the PlayStation style switch, the stick deadzones and the labels. onMeasure derives every size
 * from the given width into private fields, and onDraw reads them, so a measure pass has to come
 * before the first draw. onDraw paints three bands: a controller grid at the top, a row of
 * shoulder and stick-click keys, then the triggers and the two sticks. The paints, rect and path
 * are shared scratch objects; key and symbol draw into whatever rect was last set, and both change
 * paint colours.
 */
package org.evvonor.recompiled

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Live diagnostic of the gamepad state, drawn with the launcher's themed
 * outlined shapes.
 */
class PadTestView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var state = PadState()
    /**
     * Index is the displayed control and the value is the state bit it reads. The default is
     * identity, so each control shows its own bit.
     */
    var map = IntArray(PadState.COUNT) { it }
    var playStation = false
    var deadzoneLeft = 0f
    var deadzoneRight = 0f
    /**
     * Indexed by PadState control constants, as labels[PadState.LT] shows. Guide has no entry;
     * onDraw gives it fixed text.
     */
    var labels = arrayOf("A", "B", "X", "Y", "LB", "RB", "LT", "RT", "Back", "Start", "LS", "RS",
        "Up", "Down", "Left", "Right")

    private val density = resources.displayMetrics.density
    private val scaled = resources.displayMetrics.scaledDensity
    private val line = ContextCompat.getColor(context, R.color.panel_text)
    private val accent = ContextCompat.getColor(context, R.color.accent)
    private val field = ContextCompat.getColor(context, R.color.field)
    private val light = ContextCompat.getColor(context, R.color.sidebar_text_selected)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13f * scaled }
    private val rect = RectF()
    private val path = Path()

    init {
        // Theme typeface, when the launcher art provides one.
        LauncherArt.regularFont(context)?.let { text.typeface = it }
    }

    /**
     * Reads the bit the control is remapped to, not the control's own bit.
     */
    private fun mappedDown(tag: Int) = state.down(map[tag])

    // Controls mapped onto LT or RT read the analog level; anything else is 0 or 1.
    private fun mappedTrigger(tag: Int) = when (map[tag]) {
        // Only a mapping onto LT or RT gives a fractional level. Every other target is all or
        // nothing.
        PadState.LT -> state.lt
        PadState.RT -> state.rt
        else -> if (state.down(map[tag])) 1f else 0f
    }

    /** A key drawn as the theme's outlined cell. A null label draws it empty. */
    private fun key(canvas: Canvas, down: Boolean, label: String?) {
        fill.color = if (down) accent else field
        val radius = 4f * density
        canvas.drawRoundRect(rect, radius, radius, fill)
        stroke.color = line
        canvas.drawRoundRect(rect, radius, radius, stroke)

        // The cell is always filled and outlined first, so D-pad and glyph cells get the themed
        // background too.
        if (label == null) return
        text.color = if (down) light else line
        val size = text.textSize
        val width = text.measureText(label)
        val fit = rect.width() - 6f * density
        // Shrinks the text to fit, keeping a 3dp margin on each side. For example, a 44px cell at
        // density 1 leaves 38px; a 50px-wide label then drops from 13 to about 9.9 in size.
        if (width > fit) text.textSize = size * fit / width
        // Adding 0.35 of the text size to the centre roughly centres the glyphs vertically on the
        // baseline.
        canvas.drawText(label, rect.centerX() - text.measureText(label) / 2,
            rect.centerY() + text.textSize * 0.35f, text)
        // Restores the size because the same text paint is reused for later labels and captions.
        text.textSize = size
    }

    /** Draws the control's glyph (PlayStation face symbol or D-pad arrow) inside [rect]. */
    private fun symbol(canvas: Canvas, down: Boolean, tag: Int) {
        val ink = if (down) light else line
        val cx = rect.centerX(); val cy = rect.centerY()
        // The glyph half-size is 22% of the cell width, so a 44px cell gives about 9.7px.
        val s = rect.width() * 0.22f
        fill.color = ink
        stroke.color = ink
        path.reset()
        when (tag) {
            PadState.A -> { // Cross
                canvas.drawLine(cx - s, cy - s, cx + s, cy + s, stroke)
                canvas.drawLine(cx - s, cy + s, cx + s, cy - s, stroke)
            }
            PadState.B -> canvas.drawCircle(cx, cy, s, stroke)            // Circle
            PadState.X -> canvas.drawRect(cx - s * .85f, cy - s * .85f,   // Square
                cx + s * .85f, cy + s * .85f, stroke)
            PadState.Y -> {                                               // Triangle
                path.moveTo(cx, cy - s); path.lineTo(cx + s, cy + s * .75f)
                path.lineTo(cx - s, cy + s * .75f); path.close()
                canvas.drawPath(path, stroke)
            }
            PadState.UP -> { path.moveTo(cx, cy - s); path.lineTo(cx + s, cy + s * .7f)
                path.lineTo(cx - s, cy + s * .7f) }
            PadState.DOWN -> { path.moveTo(cx, cy + s); path.lineTo(cx + s, cy - s * .7f)
                path.lineTo(cx - s, cy - s * .7f) }
            PadState.LEFT -> { path.moveTo(cx - s, cy); path.lineTo(cx + s * .7f, cy - s)
                path.lineTo(cx + s * .7f, cy + s) }
            PadState.RIGHT -> { path.moveTo(cx + s, cy); path.lineTo(cx - s * .7f, cy - s)
                path.lineTo(cx - s * .7f, cy + s) }
            else -> { stroke.color = line; return }
        }
        // Only the D-pad tags, taken as the range UP..RIGHT, close the path into a filled
        // triangle. The face glyphs were already stroked in the when above.
        if (tag in PadState.UP..PadState.RIGHT) { path.close(); canvas.drawPath(path, fill) }
        // Resets the outline colour so later key and trigger outlines are not drawn in the glyph
        // ink.
        stroke.color = line
    }

    private var barW = 0f; private var radius = 0f; private var gap = 0f
    private var chipH = 0f; private var chipGap = 0f; private var cell = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        barW = 18f * density; gap = 18f * density
        // Four stick radii, two bars and three gaps share the width, capped at 64dp. At 360px and
        // density 1, (360-36-54)/4 = 67.5, so the radius is 64.
        radius = min(64f * density, (w - barW * 2 - gap * 3) / 4)
        chipH = 34f * density; chipGap = 6f * density
        // The top grid is 11 columns with 10 gaps. At 360px, (360-60)/11 ≈ 27.3, which is below
        // the 44dp cap.
        cell = min(44f * density, (w - chipGap * 10) / 11)
        val stage = cell * 3 + chipGap * 2
        // The height stacks the 3-row grid, a gap, the chip row, half a gap, the stick diameter,
        // one caption line and 10dp.
        setMeasuredDimension(w.toInt(),
            (stage + gap + chipH + gap * 0.5f + radius * 2 + text.textSize + 10f * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        stroke.color = line
        text.color = line

        // LB, LS, RS, RB in a row beneath the controller grid.
        val stage = cell * 3 + chipGap * 2
        val rowTop = stage + gap
        val spanned = listOf(PadState.LB, PadState.LS, PadState.RS, PadState.RB)
        // Four equal chips with three gaps span the full view width.
        val half = (width - chipGap * 3) / 4f
        spanned.forEachIndexed { index, tag ->
            val left = index * (half + chipGap)
            rect.set(left, rowTop, left + half, rowTop + chipH)
            key(canvas, mappedDown(tag), labels[tag])
        }

        // L trigger | left stick | right stick | R trigger
        val stageW = barW * 2 + radius * 4 + gap * 3
        val startX = (width - stageW) / 2
        val y = rowTop + chipH + gap * 0.5f
        var x = startX

        fun trigger(top: Float, level: Float, name: String) {
            rect.set(x, top, x + barW, top + radius * 2)
            fill.color = field
            canvas.drawRect(rect, fill)
            // The fill grows from the bottom in proportion to the clamped level. A level of 0.5
            // with a 64px radius fills 64 of 128px.
            val fillH = rect.height() * level.coerceIn(0f, 1f)
            // Levels at or below the trigger threshold draw a faint grey fill instead of the
            // accent colour.
            fill.color = if (level > PadState.TRIGGER_THRESHOLD) accent else Color.argb(40, 0, 0, 0)
            canvas.drawRect(rect.left, rect.bottom - fillH, rect.right, rect.bottom, fill)
            canvas.drawRect(rect, stroke)
            text.color = line
            canvas.drawText(name, x, top + radius * 2 + text.textSize + 4f * density, text)
            x += barW + gap
        }

        fun stick(top: Float, lx: Float, ly: Float, deadzone: Float, name: String) {
            val cx = x + radius; val cy = top + radius
            fill.color = field
            canvas.drawCircle(cx, cy, radius, fill)
            if (deadzone > 0f) {
                fill.color = Color.argb(40, 0, 0, 0)
                // Deadzone is a fraction of the radius, so 0.2 shades the inner fifth.
                canvas.drawCircle(cx, cy, radius * deadzone, fill)
            }
            canvas.drawCircle(cx, cy, radius, stroke)

            val magnitude = sqrt(lx * lx + ly * ly)
            // The dot turns accent only when the stick's magnitude exceeds the deadzone and one
            // axis passes 0.01.
            val alive = magnitude > deadzone && (abs(lx) > 0.01f || abs(ly) > 0.01f)
            fill.color = if (alive) accent else line
            // Subtracting ly moves the dot up for positive values, because canvas y grows
            // downward. Clamping keeps the dot on the circle's bounding square.
            canvas.drawCircle(cx + lx.coerceIn(-1f, 1f) * radius,
                cy - ly.coerceIn(-1f, 1f) * radius, 7f * density, fill)

            text.color = line
            // %+.2f always prints a sign, so the caption keeps a steady width.
            canvas.drawText(String.format("%s %+.2f %+.2f", name, lx, ly),
                x, top + radius * 2 + text.textSize + 4f * density, text)
            x += radius * 2 + gap
        }

        trigger(y, mappedTrigger(PadState.LT), labels[PadState.LT])
        stick(y, state.lx, state.ly, deadzoneLeft, "L")
        stick(y, state.rx, state.ry, deadzoneRight, "R")
        trigger(y, mappedTrigger(PadState.RT), labels[PadState.RT])

        // Controller: the D-pad and the held buttons on the same cell grid, at the top.
        val layoutW = cell * 11 + chipGap * 10
        // Reuses x, which the trigger and stick helpers had advanced, as the left edge of the
        // centred grid.
        x = (width - layoutW) / 2f

        fun placeCell(row: Int, col: Int) {
            val left = x + col * (cell + chipGap)
            val top = row * (cell + chipGap)
            rect.set(left, top, left + cell, top + cell)
        }

        // D-pad in a plus
        listOf(PadState.UP to (0 to 1), PadState.LEFT to (1 to 0),
            PadState.RIGHT to (1 to 2), PadState.DOWN to (2 to 1)
        ).forEach { (tag, spot) ->
            placeCell(spot.first, spot.second)
            val down = mappedDown(tag)
            key(canvas, down, null)
            symbol(canvas, down, tag)
        }

        // Back, Guide and Start on the same grid, to the right of the plus.
        val heldX = x + cell * 3 + chipGap * 3
        // Columns 3 to 7 span five cells and four gaps. Three keys with two gaps between them
        // split that span evenly, in grid row 1.
        val heldW = (cell * 5 + chipGap * 4 - chipGap * 2) / 3f
        val heldY = cell + chipGap
        // Guide reads its state bit directly, outside the map of the regular controls.
        listOf(
            labels[PadState.BACK] to mappedDown(PadState.BACK),
            (if (playStation) "PS" else "Guide") to state.down(PadState.GUIDE),
            labels[PadState.START] to mappedDown(PadState.START),
        ).forEachIndexed { slot, (name, down) ->
            val left = heldX + slot * (heldW + chipGap)
            rect.set(left, heldY, left + heldW, heldY + cell)
            key(canvas, down, name)
        }

        // Face buttons, PlayStation as glyphs or Xbox 360 as text
        listOf(PadState.Y, PadState.X, PadState.B, PadState.A).forEach { tag ->
            val spot = when (tag) {
                // The face buttons form a diamond in columns 8 to 10, mirroring the D-pad plus in
                // columns 0 to 2.
                PadState.Y -> 0 to 9; PadState.X -> 1 to 8
                PadState.B -> 1 to 10; else -> 2 to 9
            }
            placeCell(spot.first, spot.second)
            val down = mappedDown(tag)
            // The PlayStation style swaps the text labels for glyphs; the remapping still decides
            // which bit lights each cell.
            if (playStation) {
                key(canvas, down, null)
                symbol(canvas, down, tag)
            } else {
                key(canvas, down, labels[tag])
            }
        }
    }
}
