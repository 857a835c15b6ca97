package app.palm

import org.fensatra.sdk.VeryResult

/** Holds the host's result callback from the start until the first exit clears it. */
object ExitCallbacks {
    @Volatile
    private var callback: ((VeryResult) -> Unit)? = null

    fun register(callback: (VeryResult) -> Unit) {
        this.callback = callback
    }

    fun sdkCallback(): ((VeryResult) -> Unit)? = callback

    fun clear() {
        callback = null
    }
}

/** An activity that [ExitHandler] tells of its result before it exits. */
interface ExitObserver {
    fun reportResult(result: VeryResult)
}

/** The timeout controls that the scanning screen calls around the camera permission request. */
interface SessionCallbacks {
    fun cancelTimeout()
    fun restartTimeout()
}
