package app.palm

import org.fensatra.sdk.ScanActivity

/**
 * Shows "Almost done" on the activity unless it is finishing or destroyed.
 */
fun showAlmostDone(activity: ScanActivity) {
    // Skips the update once the activity is finishing or destroyed, so late calls do nothing.
    if (!activity.isFinishing && !activity.isDestroyed) {
        ScanActivity.showStatusText(activity, "Almost done")
    }
}
