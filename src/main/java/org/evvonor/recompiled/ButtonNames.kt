package org.evvonor.recompiled

import android.content.Context

/**
 * The names of the gamepad buttons shown in the mappings, with the
 * PlayStation names when those prompts are chosen.
 */
object ButtonNames {

    /** Whether the button_prompts setting picks the PlayStation names. */
    fun playStation(config: LauncherConfig) = config["button_prompts"] == "playstation"

    /** The short names: twelve buttons followed by the D-pad's four. */
    fun short(context: Context, ps: Boolean): Array<String> {
        val shortButtons = (if (ps) arrayOf(
            context.getString(R.string.ps_cross), context.getString(R.string.ps_circle),
            context.getString(R.string.ps_square), context.getString(R.string.ps_triangle),
            "L1", "R1", "L2", "R2", "Share", "Options", "L3", "R3",
        ) else arrayOf("A", "B", "X", "Y", "LB", "RB", "LT", "RT", "Back", "Start", "LS", "RS"))
        return shortButtons + arrayOf(
            context.getString(R.string.pad_up),
            context.getString(R.string.pad_down),
            context.getString(R.string.pad_left),
            context.getString(R.string.pad_right),
        )
    }

    /** The long names: the first 16 setup labels, with the PlayStation
     * short names in place of the first twelve except the tenth. */
    fun long(context: Context, ps: Boolean): List<String> {
        val long = context.resources.getStringArray(R.array.setup_labels)
            .take(16)
        if (!ps) return long
        val short = short(context, true)
        return long.mapIndexed { i, name -> if (i < 12 && i != 9) short[i] else name }
    }
}
