// Stand-in for the native palm engine (libPalmAPISaas.so), which can't be had here: a Robolectric
// shadow of PalmNative, registered in src/test/resources/robolectric.properties. It is not the
// real engine. It works on the frames it is given: their brightness gives adjustment hints (20 too
// dark, 21 too bright), a lit frame is a palm found (message 1, sidedness from the left and right
// halves' light), a steady run of lit frames ("num_proc_frame" of them) gives liveness (11; it
// passes only when the frames changed) and then a capture result (7) whose data is the SHA-256 of
// the nonce and the lit frames. A frame too dark or too bright after liveness fails the capture.
package stubs

import java.io.File
import java.security.MessageDigest
import org.fensatra.sdk.PalmNative
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PalmNative::class)
class ShadowPalmNative {
    private class Message(
        val type: Int = 0,
        val status: Int = 0,
        val adjustment: Int = 0,
        val sidedness: Float = 0.5f,
        val data: ByteArray? = null,
        val side: Int = -1,
    )

    private var nextId = 1L
    private val luma = HashMap<Long, Pair<ByteArray, Int>>()
    private val messages = HashMap<Long, Message>()
    private val palms = HashMap<Long, Message>()
    private val results = HashMap<Long, Message>()
    private var pending: Message? = null
    private var steadyRun = 5
    private var capturing = false
    private var digest = MessageDigest.getInstance("SHA-256")
    private var steady = 0
    private var livenessSent = false
    private var moved = false
    private var lastFrame: ByteArray? = null

    /** How many captures were started: the first one and each restart. */
    @Volatile
    var captureStarts = 0
        private set

    private fun newId() = nextId++

    @Implementation
    fun nativeLoadGlobal(path: String): Boolean = File(path).name == "libPalmAPISaas.so"

    @Implementation
    fun nativeCreate(): Long = newId()

    @Implementation
    fun nativeCreatePalmDetected(): Long = newId()

    @Implementation
    fun nativeCreatePalmCaptureStatus(): Long = newId()

    @Implementation
    fun setConfig(key: String, value: String): Int {
        if (key == "num_proc_frame") steadyRun = value.toInt()
        return 0
    }

    @Implementation
    fun nativeCapture(handle: Long, captureType: Int, captureFlags: Int, nonce: ByteArray): Int {
        digest = MessageDigest.getInstance("SHA-256").apply { update(nonce) }
        steady = 0
        livenessSent = false
        moved = false
        lastFrame = null
        capturing = true
        captureStarts++
        return 0
    }

    @Implementation
    fun nativeGetGesture(handle: Long): Int = if (capturing) 1 else 0

    @Implementation
    fun nativeGetTouchPoints(handle: Long): LongArray? = null

    @Implementation
    fun nativeGetFlashRequest(handle: Long): Int = -1

    @Implementation
    fun frameCreate(): Long = newId()

    @Implementation
    fun frameAddEncodedImage(frame: Long, data: ByteArray, width: Int, height: Int, format: Int, rotation: Int): Int {
        luma[frame] = data.copyOf(width * height) to width
        return 0
    }

    @Implementation
    fun frameFree(frame: Long) {
        luma.remove(frame)
    }

    @Implementation
    fun nativeProcessFrame(handle: Long, frame: Long, palmDetected: Long, captureStatus: Long): Int {
        val (y, width) = luma[frame] ?: return -1
        pending = if (capturing) evaluate(y, width) else Message()
        return 0
    }

    private fun evaluate(y: ByteArray, width: Int): Message {
        var left = 0L
        var right = 0L
        y.forEachIndexed { i, b -> if (i % width < width / 2) left += b.toInt() and 0xFF else right += b.toInt() and 0xFF }
        val mean = (left + right) / y.size
        val score = if (left + right == 0L) 0.5f else left.toFloat() / (left + right)
        if (mean < 50 || mean > 205) {
            steady = 0
            if (livenessSent) {
                capturing = false
                return Message(type = 7, status = 1)
            }
            return Message(type = 1, adjustment = if (mean < 50) 20 else 21, sidedness = score)
        }
        digest.update(y)
        if (lastFrame?.contentEquals(y) == false) moved = true
        lastFrame = y
        steady++
        if (livenessSent) {
            capturing = false
            return Message(type = 7, data = digest.digest(), side = if (score >= 0.5f) 1 else 0)
        }
        if (steady >= steadyRun) {
            livenessSent = true
            return Message(type = 11, status = if (moved) 0 else 1)
        }
        return Message(type = 1, adjustment = if (steady * 2 >= steadyRun) 22 else 0, sidedness = score)
    }

    @Implementation
    fun nativeCreatePalmMessage(): Long = newId().also { messages[it] = Message() }

    @Implementation
    fun nativeWaitMessage(handle: Long, message: Long, timeoutMs: Int): Int {
        messages[message] = pending ?: Message()
        pending = null
        return 0
    }

    @Implementation
    fun nativeGetMessageType(message: Long): Int = messages[message]?.type ?: 0

    @Implementation
    fun nativeGetMessageStatus(message: Long): Int = messages[message]?.status ?: 0

    @Implementation
    fun nativeGetMessageLivenessStatus(message: Long): Int = messages[message]?.status ?: 1

    @Implementation
    fun nativeGetMessagePalmsDetected(message: Long, palmDetected: Long): Int {
        val m = messages[message]?.takeIf { it.type == 1 } ?: return -1
        palms[palmDetected] = m
        return 0
    }

    @Implementation
    fun nativeGetPalmDetectedAdjustment(palmDetected: Long): Int = palms[palmDetected]?.adjustment ?: 0

    @Implementation
    fun nativeGetPalmDetectedSidedness(palmDetected: Long): Float = palms[palmDetected]?.sidedness ?: 0.5f

    @Implementation
    fun nativeCreateCaptureResult(): Long = newId()

    @Implementation
    fun nativeGetMessageCaptureResult(message: Long, result: Long): Int {
        val m = messages[message]?.takeIf { it.data != null } ?: return -1
        results[result] = m
        return 0
    }

    @Implementation
    fun nativeGetCaptureResultData(result: Long): ByteArray? = results[result]?.data

    @Implementation
    fun nativeGetCaptureResultSidedness(result: Long): Int = results[result]?.side ?: -1

    @Implementation
    fun nativeFreeCaptureResult(result: Long) {
        results.remove(result)
    }

    @Implementation
    fun nativeFreeMessage(handle: Long, message: Long) {
        messages.remove(message)
    }
}
