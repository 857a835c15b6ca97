package app.palm

import ui.UiEvent

/**
 * Forwards a UI event callback to the wrapped action, ignoring the event itself.
 */
class CallbackAdapter(
    private val action: () -> Unit,
) : (UiEvent) -> Unit {
    /**
     * The event value is not used; only the wrapped action runs.
     */
    override fun invoke(event: UiEvent) {
        action()
    }
}
