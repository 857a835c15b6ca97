package app.palm

import android.content.Context

/** Converts dp values to pixels for the current display. */
object Dimens {
    fun dp(value: Int, context: Context): Int = (value * context.resources.displayMetrics.density).toInt()

    fun dp(value: Float, context: Context): Float = value * context.resources.displayMetrics.density
}
