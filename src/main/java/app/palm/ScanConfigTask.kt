/*
 * Sets three native scan config values in order and returns the status of the last setConfig call
 * only.
 */
package app.palm

import org.fensatra.sdk.ScanActivity

internal class ScanConfigTask(private val activity: ScanActivity) {
    fun execute(): Int {
        activity.nativeHandle().setConfig("template_size", "minimal")
        activity.nativeHandle().setConfig("num_proc_frame", "5")
        return activity.nativeHandle().setConfig("detect_2iter", "true")
    }
}
