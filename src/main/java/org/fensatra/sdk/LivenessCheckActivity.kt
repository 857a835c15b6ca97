/*
 * Runs a timed liveness scan screen on top of the shared scan activity, adding a thin progress bar
 * at the top and a round torch toggle at the bottom of the root view. One main-thread handler
 * drives a single timeout: 30 seconds while no scan is running, swapped for 10 seconds once a scan
 * starts, and firing it becomes a liveness timeout error. createSession first works out whether
 * telemetry is enabled, from a cache or a config request, and only then creates a remote session.
 * reportResult later sends one telemetry event for that session. When the show_error extra is set,
 * errors are reported first and then passed to a separate error screen.
 */
package org.fensatra.sdk

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import app.palm.ApiKeyErrorTask
import app.palm.ConfigRepository
import app.palm.Dimens
import app.palm.ExitCallbacks
import app.palm.LivenessErrorTask
import app.palm.LivenessSession
import app.palm.ProgressIndicatorLayout
import app.palm.ScanSession
import app.palm.SendTelemetryAction
import app.palm.SessionCallbacks
import app.palm.TelemetryEvent
import util.DateFormatter
import core.ErrorCode
import core.ErrorFactory
import log.Logger
import core.SdkError
import util.TelemetryCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LivenessCheckActivity : ScanActivity(), SessionCallbacks {

    /**
     * Bound to the main looper so the timeout runs on the UI thread, the same thread as the view
     * changes it triggers.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared runnable instance, so removeCallbacks cancels exactly what was posted; every
     * repost removes it first so two timeouts are never pending.
     */
    private val timeoutRunnable = Runnable { handleTimeout() }
    private var session: LivenessSession? = null
    /**
     * Wall-clock milliseconds when a session was obtained; 0 means unset, and reportResult then
     * reports an elapsed time of 0.
     */
    private var sessionCreatedAt: Long = 0
    /**
     * Latch that lets only the first reported result produce telemetry.
     */
    private var resultDelivered = false
    private var flashlightButton: ImageButton? = null
    private var torchOn = false
    private var progressBar: ProgressIndicatorLayout? = null
    private var progressAnimator: ObjectAnimator? = null
    /**
     * elapsedRealtime at scan start, or 0 while no scan runs; it selects the timeout phase, blocks
     * restartTimeout and lets onResume pick up the progress animation.
     */
    private var scanStartTime: Long = 0L
    /**
     * Read from the launch intent; it decides whether onSdkError detours to the error screen.
     */
    private var showError = false

    /**
     * Readiness follows the torch flag, so the check passes only while the user has the torch
     * switched on.
     */
    override fun getReadyCheck(): () -> Boolean = { torchOn }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showError = intent.getBooleanExtra("show_error", false)
        // The first 30-second timeout is armed at creation, before any scan, and covers the
        // waiting and network phase.
        handler.postDelayed(timeoutRunnable, 30_000)
        addProgressBar()
        addFlashlightButton()
    }

    private fun addProgressBar() {
        val density = resources.displayMetrics.density
        // The bar is 2dp tall; for example, a density of 3 gives 6px.
        val barHeight = (2 * density).toInt()

        val bar = ProgressIndicatorLayout(this).apply {
            fillBackground.setColor(colors().fillColor)
            trackBackground.setColor(colors().trackColor)
            val cornerPx = 2f * density
            trackBackground.cornerRadius = cornerPx
            fillBackground.cornerRadius = cornerPx
            // The bar stays invisible until onScanStarted shows it.
            visibility = View.INVISIBLE
        }

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            barHeight,
        ).apply {
            gravity = Gravity.TOP
            // Uses the shared top offset when it is positive, otherwise 100dp; onScrimTopChanged
            // replaces this margin later.
            topMargin = if (topOffset() > 0) topOffset() else Dimens.dp(100, this@LivenessCheckActivity)
        }

        (rootView() as ViewGroup).addView(bar, params)
        progressBar = bar
    }

    private fun addFlashlightButton() {
        val density = resources.displayMetrics.density
        val size = (60 * density).toInt()
        val padding = (14 * density).toInt()
        val margin = (16 * density).toInt()
        val buttonBottom = (24 * density).toInt()

        val circleBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
        }

        // If the asset is missing or cannot be read, the failure is logged and the button is shown
        // without an image instead of failing the screen.
        val flashlightImage = try {
            assets.open("flashlight.png").use { BitmapFactory.decodeStream(it) }
        } catch (e: Throwable) {
            Logger.error("VerySDK-LivenessTO", "flashlight.png missing from assets: ${e.message}")
            null
        }

        val button = ImageButton(this).apply {
            background = circleBg
            if (flashlightImage != null) {
                setImageBitmap(flashlightImage)
            }
            // SRC_IN tints only the opaque pixels of the bitmap with the icon colour.
            setColorFilter(colors().iconColor, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(padding, padding, padding, padding)
            setOnClickListener { toggleFlashlight() }
            contentDescription = "Toggle flashlight"
            // Clipping to the oval background makes the square view and its shadow appear round.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }

        val params = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            marginEnd = margin
            // The system bottom inset is added so the button sits clear of the navigation area
            // until onScrimBottomChanged recomputes the margin.
            bottomMargin = buttonBottom + bottomInset()
        }

        (rootView() as ViewGroup).addView(button, params)
        flashlightButton = button
        // This call must follow the assignment above, because updateFlashlightColor returns early
        // while flashlightButton is null.
        updateFlashlightColor()
    }

    private fun updateFlashlightColor() {
        val button = flashlightButton ?: return
        // Returns unless the background is still the GradientDrawable set in addFlashlightButton.
        val circleBg = button.background as? GradientDrawable ?: return
        val density = resources.displayMetrics.density
        circleBg.setColor(if (torchOn) colors().activeColor else colors().fillColor)
        // The button is raised higher while the torch is on: at a density of 2 that is 20px,
        // against 12px when it is off.
        button.elevation = if (torchOn) 10f * density else 6f * density
        // The outline shadow colour setters exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val spot = if (torchOn) colors().shadowColor else Color.BLACK
            button.outlineSpotShadowColor = spot
            button.outlineAmbientShadowColor = spot
        }
    }

    private fun toggleFlashlight() {
        // The flag and colours change first; the camera calls use safe calls, so they are skipped
        // when cameraController() returns null.
        torchOn = !torchOn
        updateFlashlightColor()
        if (torchOn) {
            cameraController()?.turnTorchOn()
        } else {
            cameraController()?.turnTorchOff()
        }
    }

    override fun onSdkError(sdkError: SdkError) {
        // Without show_error, the base class handles the error unchanged.
        if (!showError) {
            super.onSdkError(sdkError)
            return
        }
        // Deliver the error result first, then hand over to the error screen.
        try {
            // The error result passes through reportResult, whose latch sends telemetry only if no
            // result was reported earlier.
            reportResult(VeryResult("error", "", error = sdkError.code, message = sdkError.message))
        } catch (e: Throwable) {
            Logger.error("VerySDK-LivenessTO", "onSDKWillExit threw during showError detour: ${e.message}")
        }
        val intent = android.content.Intent(this, LivenessErrorActivity::class.java).apply {
            putExtra("config", config())
            putExtra("error_code", sdkError.code)
            putExtra("error_message", sdkError.message)
        }
        // The error screen receives the config, code and message, and finishScan then closes this
        // scan screen.
        startActivity(intent)
        finishScan()
    }

    override fun cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable)
    }

    override fun restartTimeout() {
        if (isFinishing || isDestroyed) return
        // The 30-second wait is re-armed only while no scan runs, so an active scan keeps its
        // 10-second limit.
        if (scanStartTime != 0L) return
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, 30_000)
    }

    override fun onScanStarted() {
        if (isFinishing || isDestroyed) return
        handler.removeCallbacks(timeoutRunnable)
        // The 30-second timeout is removed first so that only the 10-second scan limit remains
        // pending.
        handler.postDelayed(timeoutRunnable, 10_000)
        scanStartTime = SystemClock.elapsedRealtime()
        progressBar?.let { bar ->
            bar.setProgress(0f)
            bar.visibility = View.VISIBLE
            animateProgress(bar, 0f)
        }
    }

    override fun onScanStopped() {
        handler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        progressBar?.visibility = View.INVISIBLE
        // Clearing the start time lets restartTimeout re-arm the wait later; this method does not
        // re-arm it itself.
        scanStartTime = 0L
    }

    private fun handleTimeout() {
        if (isFinishing || isDestroyed) return
        // A null exit callback is treated as a sign that the result was already delivered.
        if (ExitCallbacks.sdkCallback() == null) {
            Logger.info("VerySDK-LivenessTO", "Timeout fired but result already delivered — skipping")
            return
        }
        // The phase comes from scanStartTime; for example, a start time of 0 logs "network" with
        // 30000ms.
        val phase = if (scanStartTime > 0) "scan" else "network"
        val duration = if (scanStartTime > 0) "10000" else "30000"
        Logger.warn("VerySDK-LivenessTO", "Liveness $phase phase timed out after ${duration}ms — delivering 6107")
        // Routing through onSdkError means the show_error detour also applies to timeouts.
        onSdkError(ErrorFactory.create(this, ErrorCode.LIVENESS_TIMEOUT))
    }

    override fun onScrimTopChanged(scrimHeightPx: Int) {
        super.onScrimTopChanged(scrimHeightPx)
        val bar = progressBar ?: return
        val params = bar.layoutParams as? FrameLayout.LayoutParams ?: return
        // layoutParams is reassigned only when the value changes, which avoids needless relayout
        // requests.
        if (params.topMargin != scrimHeightPx) {
            params.topMargin = scrimHeightPx
            bar.layoutParams = params
        }
    }

    override fun onScrimBottomChanged(scrimHeightPx: Int) {
        super.onScrimBottomChanged(scrimHeightPx)
        val button = flashlightButton ?: return
        val params = button.layoutParams as? FrameLayout.LayoutParams ?: return
        // The margin is 24dp plus the scrim height; for example, at a density of 2 with a 100px
        // scrim it is 148px.
        val buttonBottom = (24 * resources.displayMetrics.density).toInt() + scrimHeightPx
        if (params.bottomMargin != buttonBottom) {
            params.bottomMargin = buttonBottom
            button.layoutParams = params
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the torch state after returning to the foreground.
        if (torchOn) {
            cameraController()?.resume()
        } else {
            cameraController()?.turnTorchOff()
        }
        val bar = progressBar
        // Restarts the bar only when a scan is in progress and no animator is currently running.
        if (scanStartTime > 0L && progressAnimator?.isRunning != true && bar != null) {
            val elapsed = SystemClock.elapsedRealtime() - scanStartTime
            // The fraction of the 10-second window already used: after 4000ms it is 0.4, clamped
            // so that late resumes stop at 1.
            val fraction = (elapsed.toFloat() / 10_000L).coerceIn(0f, 1f)
            animateProgress(bar, fraction)
        }
    }

    private fun animateProgress(bar: ProgressIndicatorLayout, fromFraction: Float) {
        progressAnimator?.cancel()
        // The animation runs for the time remaining in the 10-second window; a start of 0.4 leaves
        // 6000ms.
        val remainingMs = ((1f - fromFraction) * 10_000L).toLong().coerceAtLeast(0)
        bar.setProgress(fromFraction)
        // When no time is left, the bar jumps straight to full instead of starting a zero-length
        // animator.
        if (remainingMs == 0L) {
            bar.setProgress(1f)
            return
        }
        // scaleX on the indicator grows linearly, so the bar fills at the same pace as the
        // 10-second scan timeout.
        progressAnimator = ObjectAnimator.ofFloat(bar.indicator, View.SCALE_X, fromFraction, 1f).apply {
            duration = remainingMs
            interpolator = LinearInterpolator()
            start()
        }
    }

    override fun onDestroy() {
        // Pending timeout and animator are cancelled so that neither acts on a destroyed activity.
        handler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroy()
    }

    override suspend fun createSession(): ScanSession? {
        val key = config()?.apiKey
        // A missing or blank key shows the key error on the main thread and yields no session.
        if (key.isNullOrBlank()) {
            Logger.warn("VerySDK-LivenessTO", "Liveness SDK key missing on the launch intent")
            withContext(Dispatchers.Main) {
                ApiKeyErrorTask(this@LivenessCheckActivity).execute()
            }
            return null
        }

        // A cached flag is preferred; otherwise the config is requested once and the result is
        // cached per key.
        val sendTelemetry = TelemetryCache.cachedSendTelemetry(this, key)?.also {
            Logger.info("VerySDK-LivenessTO", "createLivenessSession: cached sendTelemetry=$it")
        } ?: run {
            Logger.info("VerySDK-LivenessTO", "createLivenessSession: no cache, fetching /config inline")
            val configResp = ConfigRepository.request(key)
            // If the response carries no flag, telemetry defaults to on.
            val flag = configResp.data?.sendTelemetry ?: true
            TelemetryCache.store(this, key, flag)
            Logger.info("VerySDK-LivenessTO", "createLivenessSession: /config returned sendTelemetry=$flag, cached")
            flag
        }

        // Without telemetry no liveness session is created remotely.
        if (!sendTelemetry) {
            Logger.info("VerySDK-LivenessTO", "sendTelemetry=false — skipping liveness-sessions API")
            // The timestamp is set on this path, but session stays null, so reportResult returns
            // before sending anything.
            sessionCreatedAt = System.currentTimeMillis()
            return super.createSession()
        }

        val sessionResp = app.palm.createSession("{}")
        val created = sessionResp.session
        if (created != null) {
            session = created
            sessionCreatedAt = System.currentTimeMillis()
            // The scan session is built from the remote id and nonce, with an expiry computed from
            // the TTL.
            return ScanSession(created.sessionId, created.nonce, computeExpiry(created.ttlSeconds))
        }

        val apiError = sessionResp.error
        Logger.warn("VerySDK-LivenessTO", "createSession failed: ${apiError?.message}")
        // The failure UI is shown on the main thread, and null tells the caller that no session
        // exists.
        withContext(Dispatchers.Main) {
            LivenessErrorTask(this@LivenessCheckActivity, apiError).execute()
        }
        return null
    }

    override fun reportResult(result: VeryResult) {
        // Only the first result is reported.
        if (resultDelivered) return
        // The latch is set before the null checks, so later results stay ignored even when this
        // one sends nothing.
        resultDelivered = true
        val livenessSession = session ?: return
        val key = config()?.apiKey ?: return
        val isSuccess = (result.code == "success")
        val elapsed = if (sessionCreatedAt > 0) System.currentTimeMillis() - sessionCreatedAt else 0L
        val livenessModeName = modeToString(interactionMode())
        val event = TelemetryEvent(isSuccess, livenessModeName, elapsed, mapErrorCode(isSuccess, result.error))
        // Launched in GlobalScope on IO, so the send is not tied to this activity and is not
        // cancelled when it is destroyed.
        GlobalScope.launch(Dispatchers.IO + SupervisorJob()) { SendTelemetryAction(livenessSession, key, event).invoke() }
    }

    // --- Helpers ---

    private fun modeToString(mode: Int): String = when (mode) {
        // Mode 1 maps to "gesture" and every other value to "touch".
        1 -> "gesture"
        else -> "touch"
    }

    /**
     * Success wins whatever the code is; codes not listed become "unknown".
     */
    private fun mapErrorCode(success: Boolean, errorCode: String?): String = when {
        success -> "none"
        errorCode == ErrorCode.USER_CANCELLED.code -> "user_cancelled"
        errorCode == ErrorCode.LIVENESS_TIMEOUT.code -> "timeout"
        errorCode == ErrorCode.CAMERA_PERMISSION_DENIED.code -> "camera_permission_denied"
        errorCode == ErrorCode.CAPTURE_FAILED.code -> "liveness_failed"
        errorCode == ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED.code -> "sdk_error"
        else -> "unknown"
    }

    private fun computeExpiry(ttlSeconds: Int): String {
        // A negative TTL is clamped to 0, giving an expiry of now; 300 gives now plus 300000ms,
        // computed as a Long.
        val clampedSeconds = ttlSeconds.coerceAtLeast(0)
        val millis = clampedSeconds * 1000L
        return DateFormatter.format(System.currentTimeMillis() + millis)
    }
}
