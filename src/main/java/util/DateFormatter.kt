/*
 * Builds a new UTC, US-locale SimpleDateFormat on every call, so no formatter instance is ever
 * shared between threads.
 */
package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats epoch milliseconds as ISO-8601 in UTC, e.g. 2026-01-02T03:04:05.678Z. */
object DateFormatter {
    fun format(epochMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(epochMillis))
}
