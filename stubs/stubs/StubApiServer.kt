// Stand-in for the SDK's API server, which can't be had here: a small HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver, a free port) that tests and the example point VeryConfig.baseUrl at.
// It is not the real service. It knows its API keys and each key's telemetry flag and answers
// other keys with 401; it makes real session ids and random Base64 nonces, refuses telemetry for
// sessions it did not make for that key, and keeps what it received for the caller to read.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class StubApiServer(private val telemetryByKey: Map<String, Boolean>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessionKeys = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    /** GET /v1/sdk/config requests answered for a known key. */
    val configRequests = AtomicInteger()

    /** The sessions made: id and the Base64 nonce given with it. */
    val nonces = ConcurrentHashMap<String, String>()

    /** Telemetry received: session id and the event's JSON. */
    val telemetry = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/sdk/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("X-API-Key")
        val sendTelemetry = telemetryByKey[key] ?: return reply(exchange, 401, error(4011, "Unknown API key"))
        val path = exchange.requestURI.path
        val telemetryPath = Regex("/v1/sdk/liveness-sessions/([^/]+)/telemetry").matchEntire(path)
        when {
            exchange.requestMethod == "GET" && path == "/v1/sdk/config" -> {
                configRequests.incrementAndGet()
                reply(exchange, 200, JSONObject().put("sendTelemetry", sendTelemetry))
            }
            exchange.requestMethod == "POST" && path == "/v1/sdk/liveness-sessions" -> {
                val id = UUID.randomUUID().toString()
                sessionKeys[id] = key
                val nonce = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
                nonces[id] = nonce
                reply(exchange, 201, JSONObject()
                    .put("sessionId", id)
                    .put("ttlSeconds", 300)
                    .put("nonce", nonce))
            }
            exchange.requestMethod == "POST" && telemetryPath != null -> {
                val id = telemetryPath.groupValues[1]
                if (sessionKeys[id] != key) return reply(exchange, 404, error(4041, "Unknown liveness session"))
                val body = exchange.requestBody.bufferedReader().readText()
                telemetry.add(id to JSONObject(body))
                reply(exchange, 202, JSONObject())
            }
            else -> reply(exchange, 404, error(4040, "Not found"))
        }
    }

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
