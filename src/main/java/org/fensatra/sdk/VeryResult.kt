package org.fensatra.sdk

/**
 * The result of a liveness check: [code] is "success", "cancelled" or "error"; a success carries
 * the signed token, an error its code and message.
 */
data class VeryResult(
    val code: String,
    val userId: String,
    val signedToken: String? = null,
    val error: String? = null,
    val message: String? = null,
)
