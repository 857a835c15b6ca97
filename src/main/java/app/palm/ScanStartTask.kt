/*
 * Notifies the activity that scanning started, then starts scanning unless it is already scanning
 * or stopped.
 */
package app.palm

import org.fensatra.sdk.ScanActivity

internal class ScanStartTask(private val activity: ScanActivity) {
    fun execute() {
        activity.onScanStarted()
        if (!activity.isScanning() && !activity.isStopped()) {
            activity.startScanning()
        }
    }
}
