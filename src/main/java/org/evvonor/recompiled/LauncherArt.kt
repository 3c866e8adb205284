package org.evvonor.recompiled

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Launcher images and fonts loaded from assets/ui; images are cached by name.
 */
object LauncherArt {
    private val bitmaps = HashMap<String, Bitmap?>()
    private var regular: Typeface? = null
    private var bold: Typeface? = null

    fun bitmap(context: Context, name: String): Bitmap? {
        // Only a non-null bitmap returns early. A stored null is decoded again on the next call.
        bitmaps[name]?.let { return it }
        val decoded = try {
            // A missing asset throws and becomes null. Undecodable data also yields null.
            context.assets.open("ui/$name").use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
        bitmaps[name] = decoded
        return decoded
    }

    private fun font(context: Context, name: String): Typeface? = try {
        Typeface.createFromAsset(context.assets, "ui/$name")
    } catch (_: Exception) {
        null
    }

    /** the regular text font, for views built in code */
    fun regularFont(context: Context): Typeface? {
        // Loaded once. After a failed load it stays null and is tried again on the next call.
        if (regular == null) regular = font(context, "NotoSerif-Regular.ttf")
        return regular
    }

    /** Sets the serif fonts on every TextView under view, keeping bold text bold. */
    fun applyFonts(view: View) {
        val context = view.context
        if (regular == null) regular = font(context, "NotoSerif-Regular.ttf")
        if (bold == null) bold = font(context, "NotoSerif-Bold.ttf")
        walk(view)
    }

    private fun walk(view: View) {
        if (view is TextView) {
            // Bold is judged from the view's current typeface. A view without one gets the regular
            // font.
            val face = if (view.typeface?.isBold == true) bold else regular
            // If the font failed to load, the view keeps its existing typeface.
            if (face != null) view.typeface = face
        }
        if (view is ViewGroup) repeat(view.childCount) { walk(view.getChildAt(it)) }
    }
}
