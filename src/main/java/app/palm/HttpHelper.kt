package app.palm

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** An error answered by the API server, or a network failure (code 0). */
data class ApiError(val message: String, val code: Int = 0)

/** Connections to the SDK's API server: its base URL and the API key sent with each request. */
object HttpHelper {
    const val DEFAULT_BASE_URL = "https://api.sdk.example"

    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    @Volatile
    var apiKey: String? = null

    /**
     * Opens [url] with [method], a JSON content type and [apiKey] (by default the current check's);
     * with a [requestBody], for output, which the connection sends with its length. (Fixed-length
     * streaming would lose the body of a 401 answer on the JDK's connection.)
     */
    fun openConnection(url: String, method: String, requestBody: String?, apiKey: String? = this.apiKey): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        apiKey?.let { connection.setRequestProperty("X-API-Key", it) }
        if (requestBody != null) {
            connection.doOutput = true
        }
        return connection
    }

    /** Reads the response body, from the error stream for a non-2xx code; null when there is none. */
    fun readBody(connection: HttpURLConnection, responseCode: Int): String? {
        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    }

    /** Turns an error body `{"code": n, "message": "..."}` into an [ApiError]; else the HTTP code. */
    fun parseError(body: String?, responseCode: Int): ApiError {
        val json = try {
            JSONObject(body ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        return ApiError(json.optString("message", "HTTP $responseCode"), json.optInt("code", responseCode))
    }
}
