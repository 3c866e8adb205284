/*
 * Shows an on-screen gamepad and turns touches into a button bitmask and two stick positions for
 * the native side through GameActivity.nativeTouchPad. reload reads the layout and size from the
 * config and places each control inside the part of the view that is clear of the display cutout.
 * The touch handlers then hit-test against the rects that layoutControls computed. Press state
 * lives in each Control and in the pointer-to-button map. Every touch event ends with send and a
 * redraw. In edit mode, touches drag and select controls instead of playing, and layoutText turns
 * the result back into the config string.
 */
package org.evvonor.recompiled

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.hardware.input.InputManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * On-screen gamepad. Buttons and sticks are drawn from bundled artwork, and
 * everything can be dragged, resized and faded in edit mode.
 */
class TouchControlsView(context: Context, private val editing: Boolean = false) : View(context) {

    /** Called when a control is chosen in edit mode. */
    var onSelect: ((Control) -> Unit)? = null

    /** The control being edited right now. */
    var selected: Control? = null
        /**
         * Assigned only by edit on a touch down. Outside code changes the chosen control through
         * resetSelected and the setSelected methods.
         */
        private set

    /**
     * Holds a control's defaults, its live press or stick state, and its layout. The layout is
     * fractional positions plus a pixel rect that stays empty until layoutControls runs.
     */
    class Control(
        val id: String,
        val pad: Int,
        private val xboxArt: Int,
        private val psArt: Int,
        val defaultX: Float,
        val defaultY: Float,
        val sizeDp: Float,
        private val context: Context,
        val stick: Boolean = false,
    ) {
        // ---- state ----
        var pressed = false
        /**
         * Only sticks use these. aim keeps them inside the unit circle, and up and releaseAll set
         * them back to 0.
         */
        var x = 0f   // stick output, -1..1
        var y = 0f

        // ---- layout ----
        var fx = defaultX
        /**
         * fx and fy are fractions of the play area's width and height, clamped to 0..1, and they
         * mark the control's centre.
         */
        var fy = defaultY
        /**
         * Multiplier on sizeDp, kept between MIN_SCALE and MAX_SCALE percent by every writer.
         */
        var scale = 1f
        /**
         * A percentage, clamped to MIN_OPACITY..100 when read from the config or set.
         */
        var opacity = DEFAULT_OPACITY
        val rect = RectF()
        /**
         * Id of the finger steering a stick, or -1 when the stick is free. down only captures a
         * stick whose value is negative.
         */
        var pointer = -1

        /**
         * Remembers the loaded resource so that usePlayStation decodes again only when the style
         * really changes.
         */
        private var art = xboxArt
        /** The artwork, swapped between the Xbox and PlayStation glyphs. */
        var bitmap: Bitmap? = load(xboxArt)
            private set

        /** Switch between the Xbox and PlayStation artwork. */
        fun usePlayStation(ps: Boolean) {
            val wanted = if (ps) psArt else xboxArt
            if (wanted != art) {
                art = wanted
                bitmap = load(wanted)
            }
        }

        /**
         * A resource id of 0 gives a null bitmap. The hide control is built with 0 and is painted
         * by drawHide instead.
         */
        private fun load(id: Int): Bitmap? =
            if (id != 0) BitmapFactory.decodeResource(context.resources, id) else null

        /**
         * Derived from rect, so it is 0 until the first layout pass.
         */
        val radius get() = rect.width() / 2
    }

    /** Bits of the pad mask. */
    private object Pad {
        /**
         * Bit positions, not masks. send ORs 1 shl pad, so holding A and START gives 1 or 512 =
         * 513.
         */
        const val A = 0; const val B = 1; const val X = 2; const val Y = 3
        const val LB = 4; const val RB = 5; const val LT = 6; const val RT = 7
        const val BACK = 8; const val START = 9
    }

    /**
     * A pad of -1 keeps the sticks and the hide toggle out of the bitmask, buttonAt and the
     * edit-mode press zones.
     */
    private val left = Control("ls", -1, R.drawable.touch_stick_left, R.drawable.touch_ps_stick_left, 0.15f, 0.66f, 132f, context, stick = true)
    private val right = Control("rs", -1, R.drawable.touch_stick_right, R.drawable.touch_ps_stick_right, 0.66f, 0.76f, 132f, context, stick = true)
    private val hide = Control("hide", -1, 0,                0,                0.50f, 0.08f, 40f, context)

    /**
     * The list order is the draw order for buttons, so later ones paint over earlier ones. It also
     * settles ties in controlAt and buttonAt, where the earlier entry wins.
     */
    val controls = listOf(
        Control("a", Pad.A, R.drawable.touch_button_a, R.drawable.touch_ps_cross, 0.875f, 0.70f, 64f, context),
        Control("b", Pad.B, R.drawable.touch_button_b, R.drawable.touch_ps_circle, 0.945f, 0.52f, 64f, context),
        Control("x", Pad.X, R.drawable.touch_button_x, R.drawable.touch_ps_square, 0.805f, 0.52f, 64f, context),
        Control("y", Pad.Y, R.drawable.touch_button_y, R.drawable.touch_ps_triangle, 0.875f, 0.34f, 64f, context),
        Control("lt", Pad.LT, R.drawable.touch_lt, R.drawable.touch_ps_l2, 0.06f, 0.12f, 56f, context),
        Control("lb", Pad.LB, R.drawable.touch_lb, R.drawable.touch_ps_l1, 0.16f, 0.12f, 56f, context),
        Control("rb", Pad.RB, R.drawable.touch_rb, R.drawable.touch_ps_r1, 0.84f, 0.12f, 56f, context),
        Control("rt", Pad.RT, R.drawable.touch_rt, R.drawable.touch_ps_r2, 0.94f, 0.12f, 56f, context),
        Control("back", Pad.BACK, R.drawable.touch_back, R.drawable.touch_ps_select, 0.42f, 0.08f, 44f, context),
        // Hide toggle: not a pad bit — handled locally.
        hide,
        Control("start", Pad.START, R.drawable.touch_start, R.drawable.touch_ps_start, 0.58f, 0.08f, 44f, context),
        // Stick wells: sizeDp is the well diameter.
        left, right,
    )

    private val sticks = listOf(left, right)
    /** Everything but the sticks. */
    private val buttons = controls.filter { !it.stick }

    /** pointer id -> the button it is holding. */
    private val pointerButton = HashMap<Int, Control>()

    /**
     * One paint for every bitmap, with its alpha set again before each draw.
     */
    private val art = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Stroke width is set in layoutControls, so it follows the area scale.
     */
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt() }
    private val selection = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.accent)
    }
    /**
     * Reused path, reset at the start of each drawHide.
     */
    private val eye = Path()

    init {
        isClickable = true
        isFocusable = false
    }

    // ---- config -------------------------------------------------------------

    private var shown = true
    private var hideWithPad = true

    /**
     * Order matters: readLayout fixes the fractions, layoutControls turns them into rects, then
     * visibility and a redraw follow. Before the view has a size, layoutControls returns early and
     * onSizeChanged does the layout later. A touch_size of 150 becomes a global factor of 1.5.
     */
    fun reload(config: LauncherConfig) {
        shown = config.bool("touch_show", true)
        hideWithPad = config.bool("touch_hide_with_pad", true)
        val usePs = ButtonNames.playStation(config)
        for (c in controls) c.usePlayStation(usePs)
        readLayout(
            config["touch_layout"] ?: "",
            config.int("touch_size", 100).coerceIn(50, 200) / 100f,
            config.int("touch_opacity", DEFAULT_OPACITY).coerceIn(MIN_OPACITY, 100),
        )
        layoutControls(width, height)
        updateVisibility()
        invalidate()
    }

    /** Apply a serialized layout onto the controls. `size` is a global scale
     * applied on top; per-control opacity falls back to `allOpacity`. */
    private fun readLayout(text: String, size: Float = 1f, allOpacity: Int = DEFAULT_OPACITY) {
        for (c in controls) {
            c.fx = c.defaultX; c.fy = c.defaultY; c.scale = 1f
            c.opacity = allOpacity
        }
        for (entry in text.split(';')) {
            val f = entry.split(':')
            // Four fields, or five with the opacity.
            if (f.size != 4 && f.size != 5) continue
            val c = controls.firstOrNull { it.id == f[0].trim() } ?: continue
            c.fx = (f[1].toFloatOrNull() ?: continue).coerceIn(0f, 1f)
            c.fy = (f[2].toFloatOrNull() ?: continue).coerceIn(0f, 1f)
            // A scale field that does not parse counts as 100. "300" clamps to 250, which gives
            // 2.5.
            c.scale = (f[3].toIntOrNull() ?: 100).coerceIn(MIN_SCALE, MAX_SCALE) / 100f
            if (f.size == 5) c.opacity = (f[4].toIntOrNull() ?: allOpacity).coerceIn(MIN_OPACITY, 100)
        }
        // The global factor is applied after the per-control scale and clamped again. For example,
        // 200% times 1.5 rounds to 300, which clamps to 250.
        if (size != 1f) for (c in controls) {
            c.scale = (Math.round(c.scale * size * 100)).coerceIn(MIN_SCALE, MAX_SCALE) / 100f
        }
    }

    /** The current layout as the config stores it; controls left at their defaults are skipped. */
    fun layoutText(): String =
        controls.filter {
            // Exact float comparison works here because a reset control is assigned the default
            // values themselves.
            !(it.fx == it.defaultX && it.fy == it.defaultY && it.scale == 1f && it.opacity == DEFAULT_OPACITY)
        }.joinToString(";") { c ->
            String.format(Locale.ROOT, "%s:%.4f:%.4f:%d", c.id, c.fx, c.fy, Math.round(c.scale * 100)) +
                if (c.opacity != DEFAULT_OPACITY) ":${c.opacity}" else ""
        }

    /** Put the selected control back where it came from. */
    fun resetSelected() {
        val c = selected ?: return
        c.fx = c.defaultX; c.fy = c.defaultY; c.scale = 1f; c.opacity = DEFAULT_OPACITY
        layoutControls(width, height)
        invalidate()
        // Reports the control again so the listener can show its restored values.
        onSelect?.invoke(c)
    }

    /** Set the selected control's size (50-250%). */
    fun setSelectedScale(percent: Int) {
        val c = selected ?: return
        // For example, 300 clamps to 250 and gives a scale of 2.5. The rects are rebuilt because
        // size changes the footprint.
        c.scale = percent.coerceIn(MIN_SCALE, MAX_SCALE) / 100f
        layoutControls(width, height)
        invalidate()
    }

    /** Set the selected control's opacity (10-100%). */
    fun setSelectedOpacity(percent: Int) {
        val c = selected ?: return
        // Opacity does not affect the rects, so a redraw is enough.
        c.opacity = percent.coerceIn(MIN_OPACITY, 100)
        invalidate()
    }

    // ---- who is holding the controller --------------------------------------

    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    /**
     * Registered on attach with this view's handler. Any device change re-checks whether a gamepad
     * is present.
     */
    private val padListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = updateVisibility()
        override fun onInputDeviceRemoved(deviceId: Int) = updateVisibility()
        override fun onInputDeviceChanged(deviceId: Int) = updateVisibility()
    }

    private var suspended = false

    /**
     * Checks the native suspend flag every 250 ms and re-posts itself until onDetachedFromWindow
     * removes it. A missing native library counts as not suspended.
     */
    private val poll = object : Runnable {
        override fun run() {
            val now = try { GameActivity.nativeTouchSuspended() } catch (e: UnsatisfiedLinkError) { false }
            if (now != suspended) {
                suspended = now
                updateVisibility()
            }
            postDelayed(this, 250)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Edit mode neither listens for pads nor polls. Its visibility is forced on by
        // updateVisibility.
        if (editing) return
        inputManager.registerInputDeviceListener(padListener, handler)
        post(poll)
    }

    override fun onDetachedFromWindow() {
        if (!editing) {
            inputManager.unregisterInputDeviceListener(padListener)
            removeCallbacks(poll)
            // Sends a cleared pad state so nothing stays held after the view goes away.
            releaseAll()
        }
        super.onDetachedFromWindow()
    }

    private fun updateVisibility() {
        // Edit mode is always shown. Otherwise, with touch_show and touch_hide_with_pad both on,
        // plugging in a gamepad hides the view.
        val want = editing || (!suspended && shown && !(hideWithPad && controllerConnected()))
        val visible = visibility == VISIBLE
        if (want == visible) return
        // Releases before hiding so the native side does not keep buttons or sticks held while the
        // view is gone.
        if (!want) releaseAll()
        visibility = if (want) VISIBLE else GONE
    }

    // ---- layout -------------------------------------------------------------

    private val area = RectF()
    /**
     * Scratch output for pressZone, shared by buttonAt and onDraw. Each caller reads it right
     * after the call.
     */
    private val zone = FloatArray(3)   // press-zone centre x, y, radius
    private var safeLeft = 0
    private var safeTop = 0
    private var safeRight = 0
    private var safeBottom = 0

    /** Tracks the display cutout's safe insets. */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val cut = insets.displayCutout
        val l = cut?.safeInsetLeft ?: 0
        val t = cut?.safeInsetTop ?: 0
        val r = cut?.safeInsetRight ?: 0
        val b = cut?.safeInsetBottom ?: 0
        if (l != safeLeft || t != safeTop || r != safeRight || b != safeBottom) {
            safeLeft = l; safeTop = t; safeRight = r; safeBottom = b
            layoutControls(width, height)
            invalidate()
        }
        return super.onApplyWindowInsets(insets)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutControls(w, h)
    }

    /**
     * Cutout insets are measured from the screen edges, while the view may not span the whole
     * screen. So the part of each inset that reaches into the view is what gets subtracted. For
     * example, safeRight 80 on a full-width 2400 px view gives r = 2320. If the view starts 100 px
     * in, safeLeft 80 gives l = 0.
     */
    private fun layoutControls(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        // Where this view sits on screen, so the border round the notch can be
        // translated into this view's own coordinates.
        val origin = IntArray(2)
        getLocationInWindow(origin)
        val display = rootView
        // Screen edge down to the safe zone as seen from this view.
        val l = max(0, safeLeft - origin[0]).toFloat()
        val t = max(0, safeTop - origin[1]).toFloat()
        val r = w - max(0, safeRight - (display.width - origin[0] - w)).toFloat()
        val b = h - max(0, safeBottom - (display.height - origin[1] - h)).toFloat()

        // The area the buttons roam in: everything clear of the cutout.
        val areaW = max(1f, r - l)
        val areaH = max(1f, b - t)
        area.set(l, t, l + areaW, t + areaH)

        // Shrink the controls on areas smaller than 640x288 dp.
        val vp = min(1f, min(areaW / (640 * resources.displayMetrics.density),
            areaH / (288 * resources.displayMetrics.density)))
        val density = resources.displayMetrics.density
        for (c in controls) {
            // Diameter in pixels. A 64 dp button at scale 1, density 2 and factor 1 is 128 px.
            val d = c.sizeDp * c.scale * (density * vp)
            // Clamp the whole footprint, not the centre, or a button near the
            // edge lands half off screen.
            val half = min(d / 2, min(areaW / 2, areaH / 2))
            // The max keeps the upper bound at least as large as the lower one, which coerceIn
            // requires. With fx 1, an area of 0..1000 and half 64, the centre lands at 936.
            val cx = (l + c.fx * areaW).coerceIn(l + half, max(l + half, r - half))
            val cy = (t + c.fy * areaH).coerceIn(t + half, max(t + half, b - half))
            c.rect.set(cx - half, cy - half, cx + half, cy + half)
        }
        // The ring follows the area scale, while the selection outline stays a fixed 3 dp.
        ring.strokeWidth = density * vp * 3f
        selection.strokeWidth = 3f * density
    }

    // ---- drawing -------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        // While the user has hidden the pad outside edit mode, only the hide toggle is painted.
        if (!hiddenByUser || editing) {
            for (c in buttons) {
                if (c === hide) continue
                val bmp = c.bitmap ?: continue
                val a = c.opacity / 100f
                // Pressed art is 1.6 times brighter, capped at 255. At opacity 50 that is 127 idle
                // and 204 pressed.
                art.alpha = (255 * a * (if (c.pressed) 1.6f else 1f)).toInt().coerceAtMost(255)
                canvas.drawBitmap(bmp, null, c.rect, art)
            }
            // Sticks: a well showing how far the stick is pushed.
            for (c in sticks) {
                val a = c.opacity / 100f
                ring.alpha = (255 * a * 0.7f).toInt()
                canvas.drawCircle(c.rect.centerX(), c.rect.centerY(), c.radius, ring)
                // x and y stay inside the unit circle, so the knob centre never leaves the well.
                val kx = c.rect.centerX() + c.x * c.radius
                val ky = c.rect.centerY() + c.y * c.radius
                val kr = c.radius * 0.45f
                // The knob is brighter while a finger holds the stick.
                fill.alpha = (255 * a * (if (c.pointer >= 0) 0.5f else 0.3f)).toInt()
                canvas.drawCircle(kx, ky, kr, fill)
                // The stick's artwork sits on the knob.
                c.bitmap?.let { stick ->
                    art.alpha = (255 * a).toInt()
                    canvas.drawBitmap(stick, null,
                        RectF(kx - kr, ky - kr, kx + kr, ky + kr), art)
                }
            }
        }
        val a = hide.opacity / 100f
        // While hidden, the toggle fades to at most 35%, or lower if its own opacity is lower.
        drawHide(canvas, if (hiddenByUser && !editing) min(a, 0.35f) else a)

        // Shows each pad control's real press zone, which is larger than the drawn plate and
        // shifted for the shoulders.
        if (editing) {
            // Where a press lands.
            zoneRing.strokeWidth = 1.5f * resources.displayMetrics.density
            for (c in buttons) {
                if (c.pad < 0) continue
                pressZone(c, zone)
                canvas.drawCircle(zone[0], zone[1], zone[2], zoneRing)
            }
        }

        selected?.let {
            val pad = 4 * resources.displayMetrics.density
            canvas.drawRect(it.rect.left - pad, it.rect.top - pad, it.rect.right + pad,
                it.rect.bottom + pad, selection)
        }
    }

    /**
     * A property initializer, so it is set during construction and exists before any onDraw call.
     */
    private val zoneRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x66FFFFFF   // translucent white for the edit markers
    }


    /**
     * Draws an eye from two quadratic curves and a pupil, with a slash while hidden. The shared
     * dark paint's style is set before each use because this method switches it.
     */
    private fun drawHide(canvas: Canvas, alpha: Float) {
        val r = hide.radius
        val cx = hide.rect.centerX()
        val cy = hide.rect.centerY()
        fill.alpha = (255 * alpha * (if (hide.pressed) 1f else 0.6f)).toInt().coerceAtMost(255)
        canvas.drawCircle(cx, cy, r, fill)
        dark.alpha = (255 * min(1f, alpha * 1.6f)).toInt()
        dark.style = Paint.Style.STROKE
        dark.strokeWidth = r * 0.12f
        eye.reset()
        eye.moveTo(cx - r * 0.6f, cy)
        eye.quadTo(cx, cy - r * 0.62f, cx + r * 0.6f, cy)
        eye.quadTo(cx, cy + r * 0.62f, cx - r * 0.6f, cy)
        canvas.drawPath(eye, dark)
        dark.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, r * 0.17f, dark)
        if (hiddenByUser) {
            dark.style = Paint.Style.STROKE
            canvas.drawLine(cx - r * 0.55f, cy + r * 0.55f, cx + r * 0.55f, cy - r * 0.55f, dark)
        }
    }

    // ---- input ---------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (editing) return edit(event)
        // While hidden, only the hide toggle takes new touches; the rest fall
        // through to the views behind.
        if (hiddenByUser && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val outside = hypot(event.x - hide.rect.centerX(), event.y - hide.rect.centerY()) > hide.radius * 1.3f
            if (outside) return false
        }
        when (event.actionMasked) {
            // Only the pointer at actionIndex is new. ACTION_MOVE carries every pointer, so each
            // one is moved.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = event.actionIndex
                down(event.getPointerId(i), event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    move(event.getPointerId(i), event.getX(i), event.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> up(event.getPointerId(event.actionIndex))
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        // Sends after every event, whether or not anything changed.
        send()
        invalidate()
        return true
    }

    // Edit mode: grab whatever is dragged, report it as selected.
    private var dragDx = 0f
    private var dragDy = 0f

    private fun edit(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val c = controlAt(event.x, event.y)
                // A touch on empty space clears the selection without calling onSelect.
                selected = c
                if (c != null) {
                    dragDx = c.rect.centerX() - event.x
                    dragDy = c.rect.centerY() - event.y
                    onSelect?.invoke(c)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                selected?.let { c ->
                    if (width > 0 && height > 0) {
                        // Where the finger put the button's centre, measured
                        // from the play area rather than the screen.
                        c.fx = ((event.x + dragDx - area.left) / area.width()).coerceIn(0f, 1f)
                        c.fy = ((event.y + dragDy - area.top) / area.height()).coerceIn(0f, 1f)
                        layoutControls(width, height)
                    }
                }
            }
        }
        invalidate()
        return true
    }

    /**
     * Nearest by distance divided by radius, so small buttons compete fairly with large wells. A
     * point 50 px from a 40 px-radius button scores 1.25, and 60 px from a 66 px well scores 0.91,
     * so the well is picked. The pick is accepted only within 1.3 radii.
     */
    private fun controlAt(x: Float, y: Float): Control? =
        controls.minByOrNull { hypot(x - it.rect.centerX(), y - it.rect.centerY()) / it.radius }
            ?.takeIf { hypot(x - it.rect.centerX(), y - it.rect.centerY()) <= it.radius * 1.3f }

    private var hiddenByUser = false

    private fun down(id: Int, x: Float, y: Float) {
        // The toggle is checked before anything else so it still works while hidden. Hiding
        // releases everything held.
        if (hypot(x - hide.rect.centerX(), y - hide.rect.centerY()) <= hide.radius * 1.3f) {
            hiddenByUser = !hiddenByUser
            if (hiddenByUser) releaseAll()
            return
        }
        if (hiddenByUser) return
        // A stick captures fingers up to 1.5 radii away. The first free stick in list order takes
        // the finger and is aimed at once.
        for (s in sticks) if (s.pointer < 0 &&
            hypot(x - s.rect.centerX(), y - s.rect.centerY()) <= s.radius * 1.5f
        ) {
            s.pointer = id
            aim(s, x, y)
            return
        }
        buttonAt(x, y)?.let { press(it, id) }
    }

    private fun move(id: Int, x: Float, y: Float) {
        // A finger that captured a stick keeps steering it anywhere on screen, and aim clamps the
        // result.
        for (s in sticks) if (s.pointer == id) {
            aim(s, x, y)
            return
        }
        // A finger slides onto the button it is crossing.
        if (hiddenByUser) return
        // Moving off every press zone returns here, so the last button stays held until the finger
        // lifts.
        val over = buttonAt(x, y) ?: return
        val held = pointerButton[id]
        if (held === over) return
        // A count of 1 means only this finger held the old button, so it can be released.
        held?.let { old -> if (pointerButton.values.count { it === old } == 1) old.pressed = false }
        press(over, id)
    }

    private fun up(id: Int) {
        // Lifting a stick finger recentres the stick to 0,0.
        for (s in sticks) if (s.pointer == id) {
            s.pointer = -1
            s.x = 0f
            s.y = 0f
            return
        }
        val b = pointerButton.remove(id) ?: return
        // Another finger may still be holding the same button.
        if (pointerButton.values.none { it === b }) b.pressed = false
    }

    private fun press(b: Control, id: Int) {
        b.pressed = true
        pointerButton[id] = b
    }

    /** Where `b` responds to a press. The shoulder zones are larger and shifted
     * down and toward the nearer side of the screen. */
    private fun pressZone(b: Control, out: FloatArray) {
        val r = b.rect.width() // treat the whole plate as hittable
        if (b.pad == Pad.LT || b.pad == Pad.RT || b.pad == Pad.LB || b.pad == Pad.RB) {
            val inward = if (b.rect.centerX() < area.centerX()) -1f else 1f
            out[0] = b.rect.centerX() + inward * r * 0.12f
            out[1] = b.rect.centerY() + r * 0.18f
            out[2] = r * 0.80f
        } else {
            out[0] = b.rect.centerX()
            out[1] = b.rect.centerY()
            out[2] = r * 0.65f
        }
    }

    /**
     * Cost is distance divided by zone radius, and only costs of 1 or less count. The lowest cost
     * wins, and on a tie the earlier button is kept.
     */
    private fun buttonAt(x: Float, y: Float): Control? {
        var best: Control? = null
        var bestCost = Float.MAX_VALUE
        for (c in buttons) if (c.pad >= 0) {
            pressZone(c, zone)
            val cost = hypot(x - zone[0], y - zone[1]) / zone[2]
            if (cost <= 1f && cost < bestCost) {
                best = c
                bestCost = cost
            }
        }
        return best
    }

    /**
     * The result is the offset in radii, scaled back onto the circle when outside it. With radius
     * 100, a finger 150 px right gives (1, 0). A finger at (30, 40) gives (0.3, 0.4) unchanged.
     */
    private fun aim(s: Control, x: Float, y: Float) {
        var dx = (x - s.rect.centerX()) / s.radius
        var dy = (y - s.rect.centerY()) / s.radius
        val len = hypot(dx, dy)
        if (len > 1f) {
            dx /= len
            dy /= len
        }
        s.x = dx
        s.y = dy
    }

    /**
     * Sends the cleared state right away instead of waiting for the next touch.
     */
    private fun releaseAll() {
        for (b in controls) {
            b.pressed = false
            b.pointer = -1
            b.x = 0f
            b.y = 0f
        }
        pointerButton.clear()
        send()
        invalidate()
    }

    private fun send() {
        // Edit mode never drives the game.
        if (editing) return
        var bits = 0
        for (b in buttons) if (b.pressed && b.pad >= 0) bits = bits or (1 shl b.pad)
        try {
            // The screen is y-down, the game y-up.
            GameActivity.nativeTouchPad(
                bits,
                sendAxis(left.x, left.y), -sendAxis(left.y, left.x),
                sendAxis(right.x, right.y), -sendAxis(right.y, right.x),
            )
        } catch (e: UnsatisfiedLinkError) {
            // Native library not loaded.
        }
    }

    /**
     * Turns a stick position into one axis of output, applying the dead zone.
     */
    private fun sendAxis(x: Float, y: Float): Float {
        val magnitude = hypot(x, y)
        if (magnitude < DEAD_ZONE) return 0f
        // Rescale so output starts at zero at the edge of the dead zone
        // rather than jumping there.
        return x * (minOf(1f, (magnitude - DEAD_ZONE) / (1f - DEAD_ZONE))) / magnitude
    }

    companion object {
        /** How much of the radius around the centre the stick ignores. */
        private const val DEAD_ZONE = 0.12f
        /**
         * Percent bounds shared by readLayout and the setSelected methods.
         */
        const val MIN_SCALE = 50
        const val MAX_SCALE = 250
        const val MIN_OPACITY = 10
        const val DEFAULT_OPACITY = 50

        /** True if a gamepad is connected. */
        fun controllerConnected(): Boolean {
            return PadState.connectedPad() != null
        }

        /** The config keys that hold the layout. */
        val LAYOUT_KEYS = listOf("touch_layout", "touch_size", "touch_opacity")
    }
}
