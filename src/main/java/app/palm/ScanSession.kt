package app.palm

/**
 * Represents a scan session for the SDK capture flow.
 */
data class ScanSession(
    val sessionId: String,
    val nonce: String,
    val nonceExpiresAt: String,
    /** Scan flow of the session; "verification" unless given. */
    val flow: String,
    /** User status attached to the session; empty unless given. */
    val userStatus: String,
    /** Whether the user opened the scanner via the email flow. */
    val enteredViaEmail: Boolean,
) {
    /**
     * Three-argument form: flow is "verification", userStatus is "" and enteredViaEmail is false.
     */
    constructor(sessionId: String, nonce: String, nonceExpiresAt: String) :
        this(sessionId, nonce, nonceExpiresAt, "verification", "", false)
}
