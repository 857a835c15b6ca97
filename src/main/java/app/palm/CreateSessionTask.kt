/*
 * Requests a new liveness session over HTTP and turns the outcome into a SessionResult that holds
 * either a parsed LivenessSession or an ApiError, so callers get no exception from it. HTTP
 * failures and thrown errors both end up as ApiError values, and a connection that was opened is
 * disconnected in the finally block.
 */
package app.palm

import log.Logger
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Creates a liveness session: POSTs an empty JSON object and parses the
 * response into a [LivenessSession].
 */
suspend fun createSession(requestBody: String): SessionResult {
    var connection: HttpURLConnection? = null
    try {
        connection =
            HttpHelper.openConnection(
                url = "${HttpHelper.baseUrl}/v1/sdk/liveness-sessions",
                method = "POST",
                requestBody = requestBody,
            )

        // Write the request body.
        connection.doOutput = true
        connection.outputStream.use { os ->
            os.write("{}".toByteArray(Charsets.UTF_8))
        }

        val responseCode = connection.responseCode
        val responseBody = HttpHelper.readBody(connection, responseCode)

        // Any status outside 200..299, such as 404 or 500, goes through HttpHelper.parseError and
        // is returned without trying to read a session.
        if (responseCode !in 200..299) {
            val error = HttpHelper.parseError(responseBody, responseCode)
            Logger.warn("VerySDK-LivenessApi", "createSession failed: HTTP $responseCode — ${error.message}")
            return SessionResult(error = error)
        }

        // A null body parses as an empty object, so getString for sessionId throws a JSONException
        // that the catch below turns into an ApiError. A missing ttlSeconds becomes 0.
        val json = JSONObject(responseBody ?: "{}")
        val session = LivenessSession(
            sessionId = json.getString("sessionId"),
            ttlSeconds = json.optInt("ttlSeconds", 0),
            nonce = json.getString("nonce"),
        )
        Logger.info("VerySDK-LivenessApi", "createSession ok: id=${session.sessionId} ttl=${session.ttlSeconds}")
        return SessionResult(session = session)
    } catch (t: Throwable) {
        Logger.error("VerySDK-LivenessApi", "createSession threw: ${t.javaClass.simpleName}: ${t.message}")
        // The catch takes any Throwable, not only IOException; a throwable with no message yields
        // the text "network error".
        return SessionResult(error = ApiError(t.message ?: "network error"))
    } finally {
        connection?.disconnect()
    }
}
