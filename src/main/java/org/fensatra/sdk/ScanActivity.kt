package org.fensatra.sdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.palm.CallbackAdapter
import app.palm.CaptureListener
import app.palm.Dimens
import app.palm.ExitHandler
import app.palm.ExitObserver
import app.palm.HandHintView
import app.palm.HttpHelper
import app.palm.NativeLoader
import app.palm.PalmCapture
import app.palm.PalmStatusQuery
import app.palm.RunOnceAction
import app.palm.ScanConfigTask
import app.palm.ScanSession
import app.palm.ScanStartTask
import app.palm.SdkTheme
import app.palm.SessionCallbacks
import app.palm.ThemeColors
import app.palm.showAlmostDone
import core.ErrorCode
import core.ErrorFactory
import core.FontProvider
import core.SdkError
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import ui.UiEvent
import util.DateFormatter

/**
 * The scanning screen: camera preview between a top and a bottom scrim, a status text, hand hints
 * and an optional close control. After the camera permission it creates a session, configures the
 * palm engine and runs [PalmCapture] on a worker thread over the camera's frames.
 */
open class ScanActivity : Activity(), CaptureListener, ExitObserver {
    private var config: VeryConfig? = null
    private lateinit var colors: ThemeColors
    private lateinit var root: FrameLayout
    private lateinit var preview: SurfaceView
    private lateinit var topScrim: FrameLayout
    private lateinit var statusText: TextView
    private lateinit var hintView: HandHintView
    private val palmNative = PalmNative()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cancel = CallbackAdapter(RunOnceAction(Ref.BooleanRef()) { ExitHandler.finishCancelled(this) })
    private var session: ScanSession? = null
    private var capture: PalmCapture? = null
    private var handles = Triple(0L, 0L, 0L)

    @Volatile
    private var camera: CameraPreviewHelper? = null

    @Volatile
    private var scanning = false

    @Volatile
    private var stopped = false

    fun config(): VeryConfig? = config
    fun colors(): ThemeColors = colors
    fun rootView(): View = root
    fun topOffset(): Int = topScrim.height

    @Suppress("DEPRECATION")
    fun bottomInset(): Int = window.decorView.rootWindowInsets?.systemWindowInsetBottom ?: 0
    fun cameraController(): CameraPreviewHelper? = camera
    fun nativeHandle(): PalmNative = palmNative

    /** 1 = gesture, anything else = touch. */
    fun interactionMode(): Int = intent.getIntExtra(EXTRA_INTERACTION_MODE, 0)
    fun isScanning(): Boolean = scanning
    fun isStopped(): Boolean = stopped

    open fun getReadyCheck(): () -> Boolean = { false }
    open fun onScanStarted() {}
    open fun onScanStopped() {}
    open fun onScrimTopChanged(scrimHeightPx: Int) {}
    open fun onScrimBottomChanged(scrimHeightPx: Int) {}
    override fun reportResult(result: VeryResult) {}

    open fun onSdkError(sdkError: SdkError) {
        ExitHandler.finishWithError(this, sdkError)
    }

    /** A local session: its own id, a random Base64 nonce and an expiry [LOCAL_SESSION_TTL_MS] away. */
    open suspend fun createSession(): ScanSession? {
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return ScanSession(
            UUID.randomUUID().toString(),
            Base64.encodeToString(nonce, Base64.NO_WRAP),
            DateFormatter.format(System.currentTimeMillis() + LOCAL_SESSION_TTL_MS),
        )
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = intent.getParcelableExtra(EXTRA_CONFIG)
        colors = SdkTheme.resolveTheme(this, config?.theme)
        HttpHelper.baseUrl = config?.baseUrl ?: HttpHelper.DEFAULT_BASE_URL
        HttpHelper.apiKey = config?.apiKey
        buildViews()
    }

    /** Runs once the subclass's onCreate has armed its timers. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        try {
            NativeLoader().loadNativeLibrary(File(applicationInfo.nativeLibraryDir, ENGINE_LIBRARY).path)
        } catch (e: RuntimeException) {
            Logger.error(TAG, "${e.message}")
            onSdkError(ErrorFactory.create(this, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED))
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            beginSession()
        } else {
            (this as? SessionCallbacks)?.cancelTimeout()
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            (this as? SessionCallbacks)?.restartTimeout()
            beginSession()
        } else {
            onSdkError(ErrorFactory.create(this, ErrorCode.CAMERA_PERMISSION_DENIED))
        }
    }

    private fun beginSession() {
        scope.launch {
            val created = withContext(Dispatchers.IO) { createSession() } ?: return@launch
            if (!stopped) startSession(created)
        }
    }

    private fun startSession(created: ScanSession) {
        session = created
        handles = PalmStatusQuery(config?.apiKey.orEmpty(), this).query()
        ScanConfigTask(this).execute()
        val helper = CameraPreviewHelper(getReadyCheck())
        if (!helper.open(preview.holder)) {
            onSdkError(ErrorFactory.create(this, ErrorCode.CAPTURE_FAILED))
            return
        }
        camera = helper
        val palmCapture = PalmCapture(palmNative, created.nonce, false, interactionMode())
        palmCapture.setListener(this)
        capture = palmCapture
        palmNative.nativeCapture(handles.first, palmCapture.captureType, interactionMode(), palmCapture.decodeNonce())
        ScanStartTask(this).execute()
    }

    /** Starts the capture worker over the camera's frames. */
    fun startScanning() {
        val palmCapture = capture ?: return
        val (handle, palmDetected, captureStatus) = handles
        val verification = session?.flow == "verification"
        scanning = true
        Thread({
            val data = palmCapture.processFrames(
                handle, palmDetected, captureStatus, verification, -1,
                { scanning }, { camera?.nextFrame() }, { frame -> camera?.recycle(frame) },
            )
            scanning = false
            scope.launch { onCaptureEnded(data) }
        }, "palm-capture").start()
    }

    private fun onCaptureEnded(data: String?) {
        onScanStopped()
        when {
            stopped -> Unit
            data != null -> ExitHandler.finishWithResult(this, VeryResult("success", "", data))
            else -> onSdkError(ErrorFactory.create(this, ErrorCode.CAPTURE_FAILED))
        }
    }

    /** Stops the scan and closes the screen. */
    fun finishScan() = finish()

    override fun finish() {
        stopScan()
        super.finish()
    }

    override fun onDestroy() {
        stopScan()
        scope.cancel()
        super.onDestroy()
    }

    private fun stopScan() {
        stopped = true
        scanning = false
        camera?.release()
        camera = null
    }

    @Deprecated("Back press cancels the check")
    override fun onBackPressed() {
        cancel(UiEvent.BACK_PRESSED)
    }

    private fun buildViews() {
        root = FrameLayout(this).apply { setBackgroundColor(colors.backgroundColor) }
        preview = SurfaceView(this)
        root.addView(preview, FrameLayout.LayoutParams(MATCH, MATCH))
        topScrim = scrim(Gravity.TOP, 100) { onScrimTopChanged(it) }
        scrim(Gravity.BOTTOM, 120) { onScrimBottomChanged(it) }
        statusText = TextView(this).apply {
            setTextColor(colors.textColor)
            textSize = 18f
            typeface = FontProvider.typeface(this@ScanActivity)
            gravity = Gravity.CENTER
        }
        topScrim.addView(statusText, FrameLayout.LayoutParams(MATCH, MATCH))
        hintView = HandHintView(this)
        root.addView(hintView, FrameLayout.LayoutParams(MATCH, MATCH))
        if (config?.cancelEnabled == true) {
            val close = TextView(this).apply {
                text = "Close"
                setTextColor(colors.textColor)
                textSize = 16f
                val pad = Dimens.dp(16, this@ScanActivity)
                setPadding(pad, pad, pad, pad)
                setOnClickListener { cancel(UiEvent.CLOSE_CLICKED) }
            }
            root.addView(close, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        }
        setContentView(root)
    }

    /** Adds a scrim of [heightDp] at [gravity] that reports its height after each layout. */
    private fun scrim(gravity: Int, heightDp: Int, onHeight: (Int) -> Unit): FrameLayout {
        val view = FrameLayout(this).apply { setBackgroundColor(colors.scrimColor) }
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> onHeight(v.height) }
        root.addView(view, FrameLayout.LayoutParams(MATCH, Dimens.dp(heightDp, this), gravity))
        return view
    }

    override fun onPosition(width: Int, height: Int) {}

    override fun onFlash(flashId: Int) {
        if (flashId > 0) camera?.turnTorchOn() else camera?.turnTorchOff()
    }

    override fun onStatus(status: Int) = showStatusText(this, "${sideName(status)} hand detected")

    override fun onMessage(message: Int) = showStatusText(this, "Show your ${sideName(message).lowercase()} hand")

    override fun onProgress(gesture: Int, side: Int, expectedSide: Int, active: Boolean, touchPoints: LongArray?) {
        if (!active) hintView.clearHint()
    }

    override fun onAlmostDone() = showAlmostDone(this)

    override fun onTouchPoints(status: Int, activeSide: Int, expectedSide: Int, gesture: Int, touchPoints: LongArray?) {
        hintView.showHint(status, 0, null)
    }

    private fun sideName(side: Int) = if (side == 1) "Right" else "Left"

    companion object {
        const val EXTRA_CONFIG = "config"
        const val EXTRA_SHOW_ERROR = "show_error"
        const val EXTRA_INTERACTION_MODE = "interaction_mode"
        private const val TAG = "VerySDK-Scan"
        private const val ENGINE_LIBRARY = "libPalmAPISaas.so"
        private const val CAMERA_REQUEST = 1
        private const val LOCAL_SESSION_TTL_MS = 300_000L
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT

        fun showStatusText(activity: ScanActivity, text: String) {
            activity.statusText.text = text
        }
    }
}
