/*
 * Holds the shared colour hex strings and builds rounded backgrounds. dp converts dimensions,
 * rounded builds the shape, and applyCard applies a rounded outlined background with a slight
 * elevation.
 */
package com.example.workdiary

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

object UiStyle {
    const val PRIMARY = "#1565C0"
    const val PRIMARY_DARK = "#0D47A1"
    const val SUCCESS = "#16A34A"
    const val WARNING = "#F59E0B"
    const val DANGER = "#DC2626"
    const val BG = "#F6F8FC"
    const val SURFACE = "#FFFFFF"
    const val TEXT = "#172033"
    const val TEXT_SECONDARY = "#64748B"
    const val OUTLINE = "#DCE3EC"
    const val INFO_SOFT = "#EAF2FF"

    fun dp(context: Context, value: Int): Int {
        // Truncates toward zero. With a density of 2.75 and a value of 18, the result is 49.5,
        // which becomes 49.
        return (value * context.resources.displayMetrics.density).toInt()
    }

    fun rounded(
        color: String,
        radiusDp: Int = 16,
        strokeColor: String? = null,
        strokeDp: Int = 1,
        context: Context? = null
    ): GradientDrawable {
        return GradientDrawable().apply {
            // Without a context, radiusDp is used as raw pixels and is not scaled.
            cornerRadius = context?.let { dp(it, radiusDp).toFloat() } ?: radiusDp.toFloat()
            setColor(Color.parseColor(color))

            // A stroke is only added when strokeColor is given. Its width is scaled only when a
            // context is present.
            strokeColor?.let {
                setStroke(
                    context?.let { ctx -> dp(ctx, strokeDp) } ?: strokeDp,
                    Color.parseColor(it)
                )
            }
        }
    }

    fun applyCard(view: View, context: Context, color: String = SURFACE, radiusDp: Int = 18) {
        view.background = rounded(color, radiusDp, OUTLINE, 1, context)
        view.elevation = dp(context, 1).toFloat()
    }
}
