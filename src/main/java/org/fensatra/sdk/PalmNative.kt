package org.fensatra.sdk

/**
 * JNI binding of the native palm engine (libPalmAPISaas.so, reached through libverysdk.so).
 * Handles, frames, messages and results are native pointers passed as Long.
 */
class PalmNative {
    external fun nativeLoadGlobal(path: String): Boolean
    external fun nativeCreate(): Long
    external fun nativeCreatePalmDetected(): Long
    external fun nativeCreatePalmCaptureStatus(): Long
    external fun setConfig(key: String, value: String): Int
    external fun nativeCapture(handle: Long, captureType: Int, captureFlags: Int, nonce: ByteArray): Int
    external fun nativeGetGesture(handle: Long): Int
    external fun nativeGetTouchPoints(handle: Long): LongArray?
    external fun nativeGetFlashRequest(handle: Long): Int
    external fun frameCreate(): Long
    external fun frameAddEncodedImage(frame: Long, data: ByteArray, width: Int, height: Int, format: Int, rotation: Int): Int
    external fun frameFree(frame: Long)
    external fun nativeProcessFrame(handle: Long, frame: Long, palmDetected: Long, captureStatus: Long): Int
    external fun nativeCreatePalmMessage(): Long
    external fun nativeWaitMessage(handle: Long, message: Long, timeoutMs: Int): Int
    external fun nativeGetMessageType(message: Long): Int
    external fun nativeGetMessageStatus(message: Long): Int
    external fun nativeGetMessageLivenessStatus(message: Long): Int
    external fun nativeGetMessagePalmsDetected(message: Long, palmDetected: Long): Int
    external fun nativeGetPalmDetectedAdjustment(palmDetected: Long): Int
    external fun nativeGetPalmDetectedSidedness(palmDetected: Long): Float
    external fun nativeCreateCaptureResult(): Long
    external fun nativeGetMessageCaptureResult(message: Long, result: Long): Int
    external fun nativeGetCaptureResultData(result: Long): ByteArray?
    external fun nativeGetCaptureResultSidedness(result: Long): Int
    external fun nativeFreeCaptureResult(result: Long)
    external fun nativeFreeMessage(handle: Long, message: Long)

    companion object {
        @Volatile
        private var loaded = false

        /** Whether the engine library is loaded in this process. */
        fun isLoaded(): Boolean = loaded

        fun markLoaded() {
            loaded = true
        }

        /** Binds the engine to the API key of the session about to be created. */
        @JvmStatic
        external fun bindSession(apiKey: String)
    }
}
