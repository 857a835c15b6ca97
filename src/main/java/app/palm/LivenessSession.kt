package app.palm

/** A liveness session created by the API server. */
data class LivenessSession(val sessionId: String, val ttlSeconds: Int, val nonce: String)

/** The outcome of [createSession]: a session, or the server's or network's error. */
data class SessionResult(val session: LivenessSession? = null, val error: ApiError? = null)
