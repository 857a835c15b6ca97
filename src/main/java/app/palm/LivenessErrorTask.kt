package app.palm

import core.ErrorFactory
import org.fensatra.sdk.LivenessCheckActivity

internal class LivenessErrorTask(
    private val activity: LivenessCheckActivity,
    private val session: ApiError?
) {
    fun execute() {
        // Each field falls back separately: a null session yields code 0 with the default message.
        val error = ErrorFactory.create(
            activity,
            session?.code ?: 0,
            session?.message ?: "Failed to create liveness session"
        )
        activity.onSdkError(error)
    }
}
