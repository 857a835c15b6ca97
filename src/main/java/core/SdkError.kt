package core

/** An error that ends the liveness check: its code and message reach the host's result. */
data class SdkError(val code: String, val message: String)
