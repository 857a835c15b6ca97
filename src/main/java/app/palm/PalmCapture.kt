/*
 * Runs a native palm capture and returns its result as a Base64 string. processFrames repeats
 * attempts: each attempt feeds camera frames to PalmNative, polls one reused native message after
 * every frame and acts on its type (palm detection, capture result, liveness). After each attempt
 * it either stops or restarts the capture through nativeCapture, depending on side, status and
 * liveness. UI updates go to the listener through runnables posted to the main looper. The
 * listener stays null until setListener is called.
 */
package app.palm

import android.os.Handler
import android.os.Looper
import android.util.Base64
import log.Logger
import org.fensatra.sdk.PalmNative
import org.fensatra.sdk.ScanActivity

/**
 * Drives a native palm capture: feeds camera frames to [PalmNative], forwards
 * progress to the listener on the main thread and restarts the capture when it
 * failed, captured the wrong hand or did not pass liveness.
 */
class PalmCapture(
    private val palmNative: PalmNative,
    private val nonce: String,
    private val allowEmptyResult: Boolean,
    private val captureFlags: Int,
) {

    // Capture type passed to nativeCapture: 5 when an empty result is allowed, 4 otherwise.
    internal val captureType: Int = if (allowEmptyResult) 5 else 4

    /**
     * Each notify helper reads this field when its posted runnable runs, so a listener set later
     * still receives callbacks already queued; while null, callbacks are dropped.
     */
    private var listener: CaptureListener? = null

    /**
     * For this assignment to compile, ScanActivity must implement CaptureListener.
     */
    fun setListener(listener: ScanActivity) {
        this.listener = listener
    }

    // Listener callbacks are always delivered on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Main capture procedure: create a message, process frames until the
     * capture finishes or is aborted, restart when needed, then free the message.
     *
     * @param handle native context pointer
     * @param isScanningProvider checks if capture is still active
     * @param frameProvider returns the next camera frame, or null if none is ready
     * @param frameRecycler recycles a frame after processing
     * @return the Base64 result data, "" when an empty result is allowed, or null on failure
     */
    fun processFrames(
        handle: Long,
        palmDetected: Long,
        captureStatus: Long,
        isVerification: Boolean,
        expectedSide: Int,
        isScanningProvider: ScanningCheck,
        frameProvider: FrameProvider,
        frameRecycler: FrameRecycler,
    ): String? {
        Logger.info(
            "VerySDK-CaptureProc",
            "processFrames: handle=$handle, isVerification=$isVerification, needSide=$expectedSide",
        )

        // The nonce is decoded once and reused for every nativeCapture restart in this call.
        val nonceBytes = decodeNonce()
        // One native message serves every nativeWaitMessage in all attempts; the finally below
        // frees it even if a native call throws.
        val message = palmNative.nativeCreatePalmMessage()
        // Both start at -1, so the first frame always posts a position update.
        var lastWidth = -1
        var lastHeight = -1
        // True only to enter the loop the first time. Each attempt clears it, and only a
        // successful restartCapture sets it again.
        var retry = true
        // 4 = capture finished successfully, 5 = capture finished with an error, 0 = aborted
        var status = 0
        var resultData: ByteArray? = null
        var captureSidedness = -1
        var livenessPassed: Boolean? = null

        try {
            while (retry) {
                retry = false
                // Per-attempt state is reset, so a result, side or liveness outcome from a failed
                // attempt cannot satisfy the checks after the next attempt.
                status = 0
                resultData = null
                captureSidedness = -1
                livenessPassed = null
                var livenessFailCount = 0

                // The frame loop ends when scanning stops, a capture result arrives, liveness
                // fails more than five times, or the sleep is interrupted.
                frameLoop@ while (isScanningProvider.invoke()) {
                    val scannerFrame = frameProvider.invoke()
                    // With no frame ready, the loop sleeps 5 ms and polls again. An
                    // InterruptedException is swallowed and falls through to the break, which ends
                    // the attempt.
                    if (scannerFrame == null) {
                        try {
                            Thread.sleep(5)
                            continue@frameLoop
                        } catch (ignored: InterruptedException) {
                        }
                        break@frameLoop
                    }

                    // Get gesture and touch points before frame processing
                    val gesture = palmNative.nativeGetGesture(handle)
                    // Read before processing, and reused both for the per-frame gesture update and
                    // for palm-detection callbacks.
                    val touchPoints: LongArray? = palmNative.nativeGetTouchPoints(handle)

                    // Create and populate SDK frame
                    val sdkFrame = palmNative.frameCreate()
                    palmNative.frameAddEncodedImage(
                        sdkFrame,
                        scannerFrame.bytes,
                        scannerFrame.width,
                        scannerFrame.height,
                        2,
                        0,
                    )
                    palmNative.nativeProcessFrame(
                        handle,
                        sdkFrame,
                        palmDetected,
                        captureStatus,
                    )
                    palmNative.frameFree(sdkFrame)
                    frameRecycler.invoke(scannerFrame)

                    // Position change
                    val w = scannerFrame.width
                    val h = scannerFrame.height
                    // Posts only when the size changes: 640x480 twice posts once, then 1280x720
                    // posts again.
                    if (w != lastWidth || h != lastHeight) {
                        mainHandler.post { notifyPosition(w, h) }
                        lastHeight = h
                        lastWidth = w
                    }

                    // Flash request
                    val flash = palmNative.nativeGetFlashRequest(handle)
                    // -1 means no flash request; any other value is forwarded.
                    if (flash != -1) {
                        mainHandler.post { notifyFlash(flash) }
                    }

                    // In verification the expected side is shown until a side is detected, then
                    // the detected side. In enrollment, takeIf yields null, so the expected side
                    // is always shown.
                    val curSide = if (isVerification && captureSidedness == -1) {
                        expectedSide
                    } else {
                        captureSidedness.takeIf { isVerification } ?: expectedSide
                    }
                    // Always notify progress with current gesture
                    mainHandler.post { notifyGesture(gesture, curSide, touchPoints) }

                    palmNative.nativeWaitMessage(handle, message, 10)

                    val msgType = palmNative.nativeGetMessageType(message)
                    val msgStatus = palmNative.nativeGetMessageStatus(message)

                    // Message types not listed are ignored and the next frame is processed.
                    when (msgType) {
                        // The lambda stores the detected side (0 or 1) in captureSidedness for the
                        // checks after the loop.
                        1 -> {
                            // PalmsDetected
                            handlePalmDetected(
                                palmDetected,
                                message,
                                isVerification,
                                expectedSide,
                                gesture,
                                touchPoints,
                            ) { side -> captureSidedness = side }
                        }
                        3, 7 -> {
                            // Capture result / finished
                            Logger.info(
                                "VerySDK-CaptureProc",
                                "CaptureResult/Finished messageStatus=$msgStatus",
                            )
                            // A 0 handle skips reading, so resultData stays null. Otherwise the
                            // result is freed in finally even if reading throws.
                            val resultHandle =
                                palmNative.nativeCreateCaptureResult()
                            if (resultHandle == 0L) {
                                Logger.error(
                                    "VerySDK-CaptureProc",
                                    "nativeCreateCaptureResult returned null pointer",
                                )
                            } else {
                                try {
                                    // Data and side are copied only when this returns 0. Otherwise
                                    // captureSidedness keeps whatever palm detection last set.
                                    if (palmNative.nativeGetMessageCaptureResult(message, resultHandle) == 0) {
                                        resultData = palmNative.nativeGetCaptureResultData(resultHandle)
                                        captureSidedness = palmNative.nativeGetCaptureResultSidedness(resultHandle)
                                    }
                                } finally {
                                    palmNative.nativeFreeCaptureResult(resultHandle)
                                }
                            }
                            // msgStatus 0 maps to 4 and anything else to 5, whether or not data
                            // was read.
                            status = if (msgStatus == 0) 4 else 5
                            break@frameLoop
                        }
                        11 -> {
                            // Liveness result
                            val livenessStatus = palmNative.nativeGetMessageLivenessStatus(message)
                            // Once true, liveness stays true: the sequence fail, pass, fail ends
                            // as true.
                            if (livenessStatus == 0) {
                                livenessPassed = true
                            } else if (livenessPassed != true) {
                                livenessPassed = false
                            }

                            if (msgStatus != 0) {
                                // A lost-hand status restarts the capture in place, does not count
                                // toward the failure limit, and ignores nativeCapture's return
                                // value.
                                if (msgStatus == 32777) {
                                    Logger.info(
                                        "VerySDK-CaptureProc",
                                        "Liveness failed due to lost hand, retrying...",
                                    )
                                    palmNative.nativeCapture(
                                        handle,
                                        captureType,
                                        captureFlags,
                                        nonceBytes,
                                    )
                                } else {
                                    // The sixth counted failure ends the frame loop with status
                                    // still 0, so the restart branch below handles it.
                                    livenessFailCount++
                                    if (livenessFailCount > 5) {
                                        Logger.error(
                                            "VerySDK-CaptureProc",
                                            "Liveness check failed too many times",
                                        )
                                        break@frameLoop
                                    }
                                }
                            }
                            // On success (msgStatus==0): continue -- next frame gives FINISHED
                        }
                    }
                }

                // Posted after every attempt, including the last, with gesture 0 and no touch
                // points.
                mainHandler.post { notifyRetry(expectedSide) }
                // Once scanning has stopped, no restart is tried; the final check below decides
                // the result from this attempt's state.
                if (!isScanningProvider.invoke()) {
                    break
                }

                // Check sidedness match
                if (!isVerification && captureSidedness != expectedSide) {
                    Logger.info(
                        "VerySDK-CaptureProc",
                        "Side mismatch: got $captureSidedness, need $expectedSide, restarting",
                    )
                    retry = restartCapture(handle, nonceBytes)
                } else if (status == 4 && (resultData != null || allowEmptyResult)) {
                    if (livenessPassed != true) {
                        Logger.info(
                            "VerySDK-CaptureProc",
                            "Liveness did not pass (livenessPassed=$livenessPassed), restarting",
                        )
                        retry = restartCapture(handle, nonceBytes)
                    }
                } else {
                    // Covers status 5, status 0 (aborted or too many liveness failures), and
                    // status 4 with null data when empty results are not allowed.
                    Logger.info(
                        "VerySDK-CaptureProc",
                        "Capture failed, status=$status, restarting",
                    )
                    // If nativeCapture fails, retry is false and the loop ends. The final check
                    // then sees this attempt's failed state and returns null.
                    retry = restartCapture(handle, nonceBytes)
                }
            }
        } finally {
            palmNative.nativeFreeMessage(handle, message)
        }

        // Data is returned only for a successful finish with a passed liveness check and, in
        // enrollment, the expected side, Base64-encoded without line breaks.
        if (status == 4 && livenessPassed == true && (isVerification || captureSidedness == expectedSide)) {
            resultData?.let { return Base64.encodeToString(it, Base64.NO_WRAP) }
            if (allowEmptyResult) {
                return ""
            }
        }
        return null
    }

    /**
     * Tries standard Base64 first; a nonce that is not valid Base64 is used as its raw UTF-8 bytes
     * instead.
     */
    internal fun decodeNonce(): ByteArray =
        try {
            Base64.decode(nonce, Base64.DEFAULT)
        } catch (ignored: IllegalArgumentException) {
            nonce.toByteArray(Charsets.UTF_8)
        }

    /**
     * Returns true only when nativeCapture returns 0. That value becomes the retry flag in
     * processFrames.
     */
    private fun restartCapture(handle: Long, nonceBytes: ByteArray): Boolean {
        val status = palmNative.nativeCapture(handle, captureType, captureFlags, nonceBytes)
        if (status != 0) {
            Logger.error("VerySDK-CaptureProc", "Failed to restart capture, status=$status")
            return false
        }
        return true
    }

    // --- Callback forwarding ---

    private fun handlePalmDetected(
        palmDetected: Long,
        message: Long,
        isVerification: Boolean,
        expectedSide: Int,
        gesture: Int,
        touchPoints: LongArray?,
        onSidedness: (Int) -> Unit,
    ) {
        // If the detection data cannot be read into palmDetected, the message is ignored.
        val readStatus = palmNative.nativeGetMessagePalmsDetected(message, palmDetected)
        if (readStatus != 0) {
            return
        }

        val status = palmNative.nativeGetPalmDetectedAdjustment(palmDetected)
        val sidedness = palmNative.nativeGetPalmDetectedSidedness(palmDetected)
        // The threshold is 0.5: 0.62 gives 1 and 0.41 gives 0, so sideValue is only ever 0 or 1.
        val sideValue = if (sidedness >= 0.5f) 1 else 0
        // The side is recorded before any early return, so even a rejected detection updates
        // captureSidedness.
        onSidedness(sideValue)

        // In verification a confident reading below 0.3 or above 0.7 posts only onStatus with the
        // side and skips the rest. For example, 0.85 posts onStatus(1).
        if (isVerification && (sidedness < 0.3f || sidedness > 0.7f)) {
            mainHandler.post { notifyStatus(sideValue) }
            return
        }

        val activeSide = if (isVerification && sideValue != -1) sideValue else expectedSide

        if (!isVerification && expectedSide != -1) {
            // In enrollment a confident wrong hand posts the expected side and stops here. For
            // example, expectedSide 1 and sidedness 0.1 give sideValue 0, which posts
            // onMessage(1). Readings from 0.3 to 0.7 continue.
            if ((sidedness < 0.3f || sidedness > 0.7f) && sideValue != expectedSide) {
                mainHandler.post { notifyMessage(expectedSide) }
                return
            }
        }

        // Any nonzero adjustment is forwarded with touch points. The value 22 also triggers the
        // almost-done callback.
        if (status != 0) {
            mainHandler.post {
                notifyTouchPoints(status, activeSide, expectedSide, gesture, touchPoints)
            }
        }
        if (status == 22) {
            mainHandler.post { notifyAlmostDone() }
        }

        // In verification, readings reaching this point lie between 0.3 and 0.7. In enrollment,
        // progress is posted only for a matching side or a reading of exactly 0.5.
        if (sidedness == 0.5f || isVerification || sideValue == expectedSide) {
            val postSide = if (isVerification && sideValue != -1) sideValue else expectedSide
            mainHandler.post { notifyProgress(gesture, postSide, touchPoints) }
        }
    }

    private fun notifyPosition(width: Int, height: Int) {
        listener?.onPosition(width, height)
    }

    private fun notifyFlash(flashId: Int) {
        listener?.onFlash(flashId)
    }

    private fun notifyStatus(status: Int) {
        listener?.onStatus(status)
    }

    private fun notifyMessage(message: Int) {
        listener?.onMessage(message)
    }

    private fun notifyRetry(side: Int) {
        listener?.onProgress(0, side, side, false, null)
    }

    private fun notifyAlmostDone() {
        listener?.onAlmostDone()
    }

    /**
     * Called for every frame, while notifyProgress is called only from palm detection. Both send
     * the same side twice and mark the gesture active when it is above 0.
     */
    private fun notifyGesture(gesture: Int, side: Int, touchPoints: LongArray?) {
        listener?.onProgress(gesture, side, side, gesture > 0, touchPoints)
    }

    private fun notifyProgress(gesture: Int, side: Int, touchPoints: LongArray?) {
        listener?.onProgress(gesture, side, side, gesture > 0, touchPoints)
    }

    private fun notifyTouchPoints(
        status: Int,
        activeSide: Int,
        expectedSide: Int,
        gesture: Int,
        touchPoints: LongArray?,
    ) {
        listener?.onTouchPoints(status, activeSide, expectedSide, gesture, touchPoints)
    }
}
