package org.evvonor.recompiled

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A container drawn as a nine-slice of the launcher background art: the corners
 * scale uniformly while the edges and the centre stretch.
 *
 * Children are stacked in a column inside the art's inner area; the last visible
 * child takes the remaining height.
 */
class PanelLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * The art may be absent. Layout and drawing then fall back to the plain inset.
     */
    private val image = LauncherArt.bitmap(context, "launcher_background.png")
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val inner = Rect()
    private val xs = FloatArray(4)
    private val ys = FloatArray(4)
    private val source = Rect()
    private val target = RectF()

    /** Draws without the art, using a plain inset instead. */
    var plain = false
        set(value) {
            field = value
            // The inner area differs between art and plain, so children must be measured again.
            requestLayout()
            invalidate()
        }

    init {
        // onDraw paints the whole area.
        setWillNotDraw(false)
    }

    companion object {
        // The slices the panel art is cut at: left, top, right, bottom, in source pixels.
        private val SLICE = floatArrayOf(200f, 140f, 200f, 140f)

        // The inner area of the art: left, top, right, bottom, in source pixels.
        private val INNER = floatArrayOf(222f, 165f, 1778f, 952f)

        // Maps a source coordinate onto the target slice points along one axis.
        private fun mapCoordinate(
            position: Float, total: Float,
            startSlice: Float, endSlice: Float, points: FloatArray,
        ): Float {
            if (position <= startSlice) {
                // Inside the start slice, the position scales linearly onto points[0] to
                // points[1]. With a 200 slice, 100 maps halfway.
                return points[0] + (points[1] - points[0]) * position / startSlice
            }
            val edge = total - endSlice
            if (position >= edge) {
                // The end slice maps onto points[2] to points[3], measured from total - endSlice.
                return points[2] + (points[3] - points[2]) * (position - edge) / endSlice
            }
            val kept = total - startSlice - endSlice
            // The middle stretches across whatever target span lies between the two slices.
            return points[1] + (points[2] - points[1]) * (position - startSlice) / kept
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // This must run before the children are measured: it sets inner, plus xs and ys for
        // onDraw.
        layoutFrame(width, height)

        // Children sit inside the inset, padded by 12dp.
        val pad = (12f * resources.displayMetrics.density).toInt()
        val columnWidth = inner.width() - pad * 2
        var usedHeight = 0
        val last = (childCount - 1 downTo 0).firstOrNull { getChildAt(it).visibility != GONE }

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            // The last visible child takes the remaining height; the others measure themselves.
            val heightSpec = if (index == last) {
                // The last visible child gets the rest of inner, clamped at 0. Only one pad
                // is subtracted, so the child ends flush with inner.bottom.
                MeasureSpec.makeMeasureSpec(maxOf(0, inner.height() - usedHeight - pad), MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            child.measure(MeasureSpec.makeMeasureSpec(maxOf(0, columnWidth), MeasureSpec.EXACTLY), heightSpec)
            usedHeight += child.measuredHeight
        }
        // Takes the spec sizes whatever their mode.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Stack the visible children top to bottom inside the padded inset.
        val pad = (12f * resources.displayMetrics.density).toInt()
        var top = inner.top + pad
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            child.layout(inner.left + pad, top, inner.left + pad + child.measuredWidth, top + child.measuredHeight)
            top += child.measuredHeight
        }
    }

    private fun layoutFrame(width: Int, height: Int) {
        val density = resources.displayMetrics.density
        val art = if (plain) null else image

        // Without art, a plain 16dp inset.
        if (art == null) {
            val pad = (16f * density).toInt()
            inner.set(pad, pad, width - pad, height - pad)
            return
        }

        val artWidth = art.width.toFloat()
        val artHeight = art.height.toFloat()

        // Fit by the more constrained axis, shrunk a little, and capped so the art's
        // left inset stays around 24dp.
        val fitScale = minOf(width / artWidth, height / artHeight) * 0.8f
        // Example: at density 2 the cap is 48 / 222 ≈ 0.216. If the art is twice the view's width,
        // fitScale is at most 0.4.
        val scale = minOf(fitScale, 24f * density / INNER[0])

        // Corners keep their scaled slice size. Edges and the centre stretch between them.
        floatArrayOf(0f, SLICE[0] * scale, width - SLICE[2] * scale, width.toFloat()).copyInto(xs)
        floatArrayOf(0f, SLICE[1] * scale, height - SLICE[3] * scale, height.toFloat()).copyInto(ys)

        inner.set(
            mapCoordinate(INNER[0], artWidth, SLICE[0], SLICE[2], xs).toInt(),
            mapCoordinate(INNER[1], artHeight, SLICE[1], SLICE[3], ys).toInt(),
            mapCoordinate(INNER[2], artWidth, SLICE[0], SLICE[2], xs).toInt(),
            mapCoordinate(INNER[3], artHeight, SLICE[1], SLICE[3], ys).toInt(),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val art = if (plain) null else image
        if (art == null) {
            super.onDraw(canvas)
            return
        }

        // Cut the art into nine slices and stretch each onto its target cell.
        val artWidth = art.width
        val artHeight = art.height
        // Slice edges are in art pixels, truncated to Int.
        val sourceXs = intArrayOf(0, SLICE[0].toInt(), artWidth - SLICE[2].toInt(), artWidth)
        val sourceYs = intArrayOf(0, SLICE[1].toInt(), artHeight - SLICE[3].toInt(), artHeight)

        for (row in 0..2) {
            for (col in 0..2) {
                source.set(sourceXs[col], sourceYs[row], sourceXs[col + 1], sourceYs[row + 1])
                // The target cells reuse xs and ys from the last measure pass.
                target.set(xs[col], ys[row], xs[col + 1], ys[row + 1])
                canvas.drawBitmap(art, source, target, paint)
            }
        }
    }
}
