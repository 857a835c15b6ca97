/*
 * Binds the native session to the API key, then creates three native objects through the scanner's
 * handle and returns their Long handles in creation order.
 */
package app.palm

import org.fensatra.sdk.PalmNative
import org.fensatra.sdk.ScanActivity

internal class PalmStatusQuery(private val apiKey: String, private val scanner: ScanActivity) {
    fun query(): Triple<Long, Long, Long> {
        PalmNative.bindSession(apiKey)
        val handle = scanner.nativeHandle().nativeCreate()
        val palmDetected = scanner.nativeHandle().nativeCreatePalmDetected()
        val captureStatus = scanner.nativeHandle().nativeCreatePalmCaptureStatus()
        return Triple(handle, palmDetected, captureStatus)
    }
}
