package app.palm

import core.ErrorFactory
import org.fensatra.sdk.LivenessCheckActivity

internal class LivenessErrorTask(
    private val activity: LivenessCheckActivity,
    private val apiError: ApiError?
) {
    fun execute() {
        // Each field falls back separately: a null error yields code 0 with the default message.
        val error = ErrorFactory.create(
            activity,
            apiError?.code ?: 0,
            apiError?.message ?: "Failed to create liveness session"
        )
        activity.onSdkError(error)
    }
}
