package app.palm

/** A camera preview frame (NV21) with its preview size. */
class CameraFrame(val bytes: ByteArray, val width: Int, val height: Int)

typealias ScanningCheck = () -> Boolean
typealias FrameProvider = () -> CameraFrame?
typealias FrameRecycler = (CameraFrame) -> Unit

/** What [PalmCapture] reports, always on the main thread. */
interface CaptureListener {
    fun onPosition(width: Int, height: Int)
    fun onFlash(flashId: Int)
    fun onStatus(status: Int)
    fun onMessage(message: Int)
    fun onProgress(gesture: Int, side: Int, expectedSide: Int, active: Boolean, touchPoints: LongArray?)
    fun onAlmostDone()
    fun onTouchPoints(status: Int, activeSide: Int, expectedSide: Int, gesture: Int, touchPoints: LongArray?)
}
