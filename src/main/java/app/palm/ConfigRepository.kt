package app.palm

import java.net.HttpURLConnection
import log.Logger
import org.json.JSONObject

/** The SDK settings from GET /v1/sdk/config. */
data class ConfigResponse(val sendTelemetry: Boolean)

/** The settings, or the error that kept them from being read. */
data class ConfigResult(val data: ConfigResponse? = null, val error: ApiError? = null)

/** Fetches the SDK settings for an API key. */
object ConfigRepository {
    fun request(apiKey: String): ConfigResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = HttpHelper.openConnection("${HttpHelper.baseUrl}/v1/sdk/config", "GET", null, apiKey)
            val responseCode = connection.responseCode
            val body = HttpHelper.readBody(connection, responseCode)
            if (responseCode !in 200..299) {
                ConfigResult(error = HttpHelper.parseError(body, responseCode))
            } else {
                ConfigResult(ConfigResponse(JSONObject(body ?: "{}").optBoolean("sendTelemetry", true)))
            }
        } catch (t: Throwable) {
            Logger.error("VerySDK-LivenessApi", "config request threw: ${t.javaClass.simpleName}: ${t.message}")
            ConfigResult(error = ApiError(t.message ?: "network error"))
        } finally {
            connection?.disconnect()
        }
    }
}
