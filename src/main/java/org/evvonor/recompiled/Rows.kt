/*
 * Builds a column of tappable rows inside the given LinearLayout, each with a name on the left and
 * a right-aligned value. The name and value views are kept in lists by row index, so callers can
 * later relabel or update a row by its position. Building the rows clears the layout's old
 * children first.
 */
package org.evvonor.recompiled

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

// A column of label/value rows.
internal class Rows(
    private val context: Context,
    private val list: LinearLayout,
    labels: List<String>,
    onTap: (Int) -> Unit,
    onLongTap: ((Int) -> Unit)? = null,
) {
    /**
     * Index i here, in names, and in the tap callbacks all refers to the row built from labels[i].
     */
    private val values = ArrayList<TextView>()
    private val names = ArrayList<TextView>()

    init {
        // Density converts dp to pixels; at density 2.0 the 44 dp minimum height becomes 88 px.
        val d = context.resources.displayMetrics.density
        // Clearing first keeps a rebuild from stacking new rows under old ones.
        list.removeAllViews()
        labels.forEachIndexed { i, label ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (44 * d).toInt()
                setPadding((12 * d).toInt(), (6 * d).toInt(), (12 * d).toInt(), (6 * d).toInt())
                background = ContextCompat.getDrawable(context, R.drawable.row_background)
                setOnClickListener { onTap(i) }
                if (onLongTap != null) setOnLongClickListener {
                    onLongTap(i)
                    // Returning true consumes the long press.
                    true
                }
            }
            val name = TextView(context).apply {
                setTextAppearance(R.style.Text_Paper_Body)
                text = label
            }
            names += name
            // Zero width with weight 1 on both name and value splits the row's width evenly
            // between them.
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val value = TextView(context).apply {
                setTextAppearance(R.style.Text_Paper_Body)
                gravity = Gravity.END
            }
            row.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            values += value
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (4 * d).toInt()
            })
        }
        LauncherArt.applyFonts(list)
    }

    fun label(i: Int, text: String) {
        names[i].text = text
    }

    /**
     * Listening takes precedence over dim, so set(i, "x", dim = true, listening = true) shows the
     * accent colour.
     */
    fun set(i: Int, text: String, dim: Boolean, listening: Boolean) {
        values[i].text = text
        values[i].setTextColor(
            ContextCompat.getColor(
                context, when {
                    listening -> R.color.accent
                    dim -> R.color.panel_text_dim
                    else -> R.color.panel_text
                }
            )
        )
    }
}
