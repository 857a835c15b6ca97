package app.palm

import java.net.HttpURLConnection
import log.Logger
import org.json.JSONObject

/** The outcome of one liveness check, as sent to the session's telemetry endpoint. */
data class TelemetryEvent(
    val success: Boolean,
    val livenessMode: String,
    val durationMs: Long,
    val errorCode: String,
) {
    fun toJson(): String = JSONObject()
        .put("success", success)
        .put("livenessMode", livenessMode)
        .put("durationMs", durationMs)
        .put("errorCode", errorCode)
        .toString()
}

/** POSTs [event] to /v1/sdk/liveness-sessions/{sessionId}/telemetry; failures are only logged. */
class SendTelemetryAction(
    private val session: LivenessSession,
    private val apiKey: String,
    private val event: TelemetryEvent,
) : () -> Unit {
    override fun invoke() {
        var connection: HttpURLConnection? = null
        try {
            val body = event.toJson()
            connection = HttpHelper.openConnection(
                "${HttpHelper.baseUrl}/v1/sdk/liveness-sessions/${session.sessionId}/telemetry",
                "POST",
                body,
                apiKey,
            )
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                val error = HttpHelper.parseError(HttpHelper.readBody(connection, responseCode), responseCode)
                Logger.warn("VerySDK-LivenessApi", "telemetry refused: HTTP $responseCode — ${error.message}")
            }
        } catch (t: Throwable) {
            Logger.error("VerySDK-LivenessApi", "telemetry threw: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            connection?.disconnect()
        }
    }
}
