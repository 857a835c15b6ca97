/*
 * Two constants that tell a close-button click from a back press.
 */
package ui

/** The UI events that end the scanning screen. */
enum class UiEvent {
    CLOSE_CLICKED,
    BACK_PRESSED,
}
