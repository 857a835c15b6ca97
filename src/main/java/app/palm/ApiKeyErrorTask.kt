/*
 * Reports an invalid API key to the liveness activity as an SDK error built by ErrorFactory.
 */
package app.palm

import core.ErrorCode
import core.ErrorFactory
import org.fensatra.sdk.LivenessCheckActivity

internal class ApiKeyErrorTask(private val activity: LivenessCheckActivity) {
    fun execute() {
        activity.onSdkError(ErrorFactory.create(activity, ErrorCode.SDK_API_KEY_INVALID))
    }
}
