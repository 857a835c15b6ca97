/*
 * Keeps one boolean per API key in a private SharedPreferences file; store writes with apply, so
 * the disk write happens in the background.
 */
package util

import android.content.Context

/** Caches each API key's sendTelemetry flag from /config in SharedPreferences. */
object TelemetryCache {
    private const val PREFS = "very_sdk_telemetry"

    fun cachedSendTelemetry(context: Context, apiKey: String): Boolean? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of true is never returned, because contains is checked first; null means
        // nothing has been stored for this key yet.
        return if (prefs.contains(apiKey)) prefs.getBoolean(apiKey, true) else null
    }

    fun store(context: Context, apiKey: String, sendTelemetry: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(apiKey, sendTelemetry).apply()
    }
}
