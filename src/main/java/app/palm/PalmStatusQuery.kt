package app.palm

import org.fensatra.sdk.PalmNative
import org.fensatra.sdk.ScanActivity

internal class PalmStatusQuery(private val sessionKey: String, private val scanner: ScanActivity) {
    fun query(): Triple<Long, Long, Long> {
        // The session is bound before any native create call; the three handles are returned in
        // creation order.
        PalmNative.bindSession(sessionKey)
        val handle = scanner.nativeHandle().nativeCreate()
        val hand = scanner.nativeHandle().nativeCreatePalmDetected()
        val pose = scanner.nativeHandle().nativeCreatePalmCaptureStatus()
        return Triple(handle, hand, pose)
    }
}
