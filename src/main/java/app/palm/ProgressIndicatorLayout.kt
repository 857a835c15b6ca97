/*
 * Draws a horizontal progress bar as a white fill view stacked over a transparent full-size track.
 * Progress is shown by scaling the fill horizontally from its left edge rather than by changing
 * its width, so setProgress triggers no relayout.
 */
package app.palm

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

internal class ProgressIndicatorLayout(context: Context) : FrameLayout(context) {

    private val track = View(context)
    val indicator = View(context)
    val trackBackground = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.TRANSPARENT)
    }
    val fillBackground = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.WHITE)
    }

    init {
        track.background = trackBackground
        indicator.background = fillBackground
        indicator.pivotX = 0f
        indicator.scaleX = 0f

        addView(track, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The pivot is set again after each layout so that scaling stays anchored at the left
        // edge.
        indicator.pivotX = 0f
    }

    fun setProgress(progress: Float) {
        // Out-of-range input is clamped: 1.4 shows a full bar and -0.2 an empty one.
        indicator.scaleX = progress.coerceIn(0f, 1f)
    }
}
