/*
 * Decides whether an earthquake push is fresh and strong enough to alert on. It turns the
 * occurrence text into epoch milliseconds, trying ISO instants, ISO offsets and then Japan-local
 * patterns in turn. It then checks the event against a clamped intensity threshold and an age
 * window.
 */
package org.mellaza.bousai

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

internal object EarthquakeAlertPolicy {
    const val DEFAULT_MIN_INTENSITY = 3
    /**
     * 15 minutes is 900,000 ms; the future tolerance of 2 minutes is 120,000 ms.
     */
    const val MAX_AGE_MILLIS = 15 * 60 * 1000L
    const val FUTURE_TOLERANCE_MILLIS = 2 * 60 * 1000L

    private val japan = ZoneId.of("Asia/Tokyo")
    private val localFormats = listOf(
        "uuuu-MM-dd HH:mm:ss", "uuuu-MM-dd HH:mm",
        "uuuu/MM/dd HH:mm:ss", "uuuu/MM/dd HH:mm",
        "uuuu年M月d日H時m分s秒", "uuuu年M月d日H時m分"
    ).map {
        // STRICT resolving with uuuu rejects impossible dates such as February 30 instead of
        // adjusting them.
        DateTimeFormatter.ofPattern(it, Locale.JAPAN).withResolverStyle(ResolverStyle.STRICT)
    }

    /**
     * The identity is the trimmed event id, so " a1 " and "a1" count as the same event.
     */
    fun identities(event: EarthquakePush): Set<String> = setOf("id:${event.eventId.trim()}")

    // ISO 8601 で解釈できなければ、日本時間のローカル表記として解釈する
    fun occurrenceMillis(value: String): Long? = value.trim().let { text ->
        runCatching { Instant.parse(text).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .recoverCatching {
                // Lets a T-separated local time without an offset match the space-separated
                // patterns.
                val normalized = text.replace('T', ' ')
                localFormats.firstNotNullOfOrNull { format ->
                    runCatching {
                        LocalDateTime.parse(normalized, format).atZone(japan).toInstant().toEpochMilli()
                    }.getOrNull()
                } ?: error("Unsupported occurrence time")
            }.getOrNull()
    }

    fun eligible(event: EarthquakePush, threshold: Int, now: Long): Boolean {
        if (event.eventId.isBlank() || event.maxIntensityCode !in 1..9) return false
        // The threshold is clamped first, so 0 acts as 1 and 12 acts as 9.
        if (event.maxIntensityCode < threshold.coerceIn(1, 9)) return false
        val occurredAt = occurrenceMillis(event.occurredAt) ?: return false
        val age = now - occurredAt
        // Example: 10 minutes old gives 600,000, which is accepted; 3 minutes ahead gives
        // -180,000, which is below -120,000 and rejected.
        return age in -FUTURE_TOLERANCE_MILLIS..MAX_AGE_MILLIS
    }
}
