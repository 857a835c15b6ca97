package org.fensatra.sdk

import android.app.Activity
import android.content.Intent
import app.palm.ExitCallbacks

/** The SDK's entry point for host apps. */
object VerySdk {
    /** The request code of the check's activity result. */
    const val REQUEST_CODE = 6100

    /**
     * Starts the palm liveness check over [activity]. [callback] gets the [VeryResult] once, and
     * the activity result follows. With [showError], an error is shown on screen before it is
     * delivered. [interactionMode] 1 is gesture capture, anything else touch.
     */
    @JvmStatic
    @JvmOverloads
    fun startLivenessCheck(
        activity: Activity,
        config: VeryConfig,
        showError: Boolean,
        interactionMode: Int = 0,
        callback: (VeryResult) -> Unit,
    ) {
        ExitCallbacks.register(callback)
        val intent = Intent(activity, LivenessCheckActivity::class.java)
            .putExtra(ScanActivity.EXTRA_CONFIG, config)
            .putExtra(ScanActivity.EXTRA_SHOW_ERROR, showError)
            .putExtra(ScanActivity.EXTRA_INTERACTION_MODE, interactionMode)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}
