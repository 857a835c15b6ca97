/*
 * Shows a debounced hint pill that maps a hand status code to a localized message. Callers feed
 * showHint or clearHint on each status update. Updates closer together than showDelayMs are folded
 * into one delayed runnable, which applies the latest pendingHint through updateHint. updateHint
 * either fades the message in or calls scheduleHide, which waits until hideDelayMs has passed
 * since lastChangeTime before fading out. disable cancels pending work and blocks hints until
 * reset, which also leaves the view GONE at zero alpha. All timing uses SystemClock.uptimeMillis
 * and runnables posted on this view.
 */
package app.palm

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import core.FontProvider

/**
 * Hint overlay shown as a rounded pill near the bottom of the view.
 *
 * Animation timing:
 * - Show delay: debounce between hint updates
 * - Hide delay: minimum time a hint stays after it last changed or appeared
 * - Fade: 200 ms in, 150 ms out
 */
internal class HandHintView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0)

    /**
     * Codes with no entry here (14 to 19, clearHint's -1, anything above 23) give no message and
     * lead to a hide; 0 is mapped but is never shown, because updateHint requires statusCode > 0.
     */
    private val messages: Map<Int, HintMessage> = mapOf(
        0 to HintMessage("status_keep_still", "Hold still"),
        1 to HintMessage("status_move_hand_left", "Move your hand left"),
        2 to HintMessage("status_move_hand_right", "Move your hand right"),
        3 to HintMessage("status_move_hand_up", "Move your hand up"),
        4 to HintMessage("status_move_hand_down", "Move your hand down"),
        5 to HintMessage("status_move_hand_closer", "Bring your hand closer"),
        6 to HintMessage("status_move_hand_farther", "Move your hand back a bit"),
        7 to HintMessage("status_rotate_hand_upward", "Tilt your hand toward you"),
        8 to HintMessage("status_rotate_hand_parallel", "Keep your hand flat"),
        9 to HintMessage("status_flip_hand_over", "Place palm in front of camera"),
        10 to HintMessage("status_spread_fingers", "Open your hand wide"),
        11 to HintMessage("status_straighten_fingers", "Straighten your fingers"),
        12 to HintMessage("status_spread_thumb", "Move your thumb out to the side"),
        13 to HintMessage("status_straighten_thumb", "Straighten your thumb"),
        20 to HintMessage("status_brighten_hand", "Find a brighter spot"),
        21 to HintMessage("status_darken_hand", "Try moving out of direct light"),
        22 to HintMessage("status_focus_hand", "Hold still for a moment"),
        23 to HintMessage("status_keep_still", "Hold still"),
    )

    private val messageView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 15f
        typeface = FontProvider.typeface(context)
        gravity = Gravity.CENTER
    }

    private val showDelayMs: Long = 300L
    private val hideDelayMs: Long = 800L
    /**
     * Zero at start and after reset, so the first showHint applies at once because elapsed uptime
     * is far above showDelayMs.
     */
    private var lastUpdateTime = 0L
    private var showRunnable: Runnable? = null
    /**
     * Holds the latest status, level and quality data. Every showHint overwrites it, so a delayed
     * update shows only the most recent hint.
     */
    private var pendingHint: Triple<Int, Int, LongArray?>? = null
    private var disabled = false
    /**
     * Records when the text last changed or the pill was last made visible or faded back in;
     * scheduleHide measures hideDelayMs from here.
     */
    private var lastChangeTime = 0L
    private var hideRunnable: Runnable? = null

    init {
        // Rounded pill container holding the message text
        val pill = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(0xCC000000.toInt())
                cornerRadius = Dimens.dp(20f, context)
            }
            setPadding(Dimens.dp(20, context), Dimens.dp(10, context), Dimens.dp(20, context), Dimens.dp(10, context))
        }
        pill.addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(pill, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = Dimens.dp(24, context)
        })
        visibility = View.GONE
    }

    fun showHint(statusCode: Int, level: Int, qualityMessages: LongArray?) {
        if (disabled) return
        pendingHint = Triple(statusCode, level, qualityMessages)
        // Debounce: at most one update per showDelayMs
        val elapsed = SystemClock.uptimeMillis() - lastUpdateTime
        // Example: last update at 1000 ms and a call at 1100 ms gives elapsed 100 < 300, so a
        // runnable is posted for 200 ms. Later calls before it fires only replace pendingHint.
        if (elapsed >= showDelayMs) {
            updateHint()
        } else if (showRunnable == null) {
            val runnable = Runnable {
                showRunnable = null
                updateHint()
            }
            showRunnable = runnable
            postDelayed(runnable, showDelayMs - elapsed)
        }
    }

    fun clearHint() {
        // Don't immediately hide — go through showHint which handles hysteresis
        showHint(-1, 0, null)
    }

    /** Disables the hint view and fades it out. */
    fun disable() {
        disabled = true
        showRunnable?.let { removeCallbacks(it) }
        showRunnable = null
        hideRunnable?.let { removeCallbacks(it) }
        hideRunnable = null
        pendingHint = null
        if (visibility == VISIBLE) {
            animate().cancel()
            animate().alpha(0f).setDuration(150L).withEndAction { visibility = GONE }.start()
        }
    }

    /** Re-enables the hint view and clears its state. */
    fun reset() {
        disabled = false
        showRunnable?.let { removeCallbacks(it) }
        showRunnable = null
        hideRunnable?.let { removeCallbacks(it) }
        hideRunnable = null
        pendingHint = null
        lastUpdateTime = 0L
        lastChangeTime = 0L
        animate().cancel()
        visibility = GONE
        // Zero alpha together with GONE sends the next shown hint through the fade-in path in
        // updateHint.
        alpha = 0f
    }

    private fun updateHint() {
        val hint = pendingHint ?: return
        lastUpdateTime = SystemClock.uptimeMillis()

        val (statusCode, level, qualityMessages) = hint
        val msg = messages[statusCode]
        // Shown only for a known positive status code at level <= 0 without quality data
        val shouldShow = level <= 0 && qualityMessages == null && msg != null && statusCode > 0

        // Example: status 5 at level 0 with null quality data shows "Bring your hand closer"; the
        // same status at level 1, or with any quality array, goes to scheduleHide instead.
        if (shouldShow) {
            val local = Localizer.localize(context, msg.key, msg.defaultText)
            // Showing cancels a pending hide and any running fade, so an earlier fade-out's end
            // action cannot set the view GONE after this update.
            hideRunnable?.let { removeCallbacks(it) }
            hideRunnable = null
            animate().cancel()
            // Sending the same message again leaves lastChangeTime alone; only new text restarts
            // the hide delay.
            if (messageView.text?.toString() != local) {
                messageView.text = local
                lastChangeTime = SystemClock.uptimeMillis()
            }
            // Always ensure visible + alpha 1 when showing
            if (visibility != VISIBLE || alpha < 1f) {
                // A hint that was hidden or partly faded counts as a change, so it gets the full
                // hideDelayMs before it can be hidden.
                lastChangeTime = SystemClock.uptimeMillis()
                if (visibility != VISIBLE) {
                    alpha = 0f
                    visibility = VISIBLE
                }
                animate()
                    .alpha(1f)
                    .setDuration(200L)
                    .start()
            }
        } else {
            scheduleHide()
        }
    }

    private fun scheduleHide() {
        // Returns when nothing is visible and no hide is pending. The next check keeps the one
        // pending hide, so repeated clear updates don't push its deadline back.
        if (visibility != VISIBLE && hideRunnable == null) return  // Already hidden
        if (hideRunnable != null) return  // Already scheduled

        val elapsed = SystemClock.uptimeMillis() - lastChangeTime
        // Example: text changed at 5000 ms and a hide requested at 5300 ms gives elapsed 300 <
        // 800, so fadeOut runs 500 ms later.
        if (elapsed >= hideDelayMs) {
            fadeOut()
        } else {
            val runnable = Runnable {
                hideRunnable = null
                fadeOut()
            }
            hideRunnable = runnable
            postDelayed(runnable, hideDelayMs - elapsed)
        }
    }

    private fun fadeOut() {
        // Views already GONE are skipped; the end action sets GONE only after the 150 ms fade
        // completes.
        if (visibility == VISIBLE) {
            animate()
                .alpha(0f)
                .setDuration(150L)
                .withEndAction { visibility = GONE }
                .start()
        }
    }
}
