/*
 * Holds one earthquake alert and converts it between the FCM data map, Intent extras and display
 * text. from(data) parses the push with defaults for missing keys, and putInto writes the fields
 * under the EXTRA_* keys. from(intent) reads them back, so all three must agree on keys and value
 * types. The intensity is the only field parsed to a number, and it is shown through
 * intensityLabel.
 */
package org.mellaza.bousai

import android.content.Intent

/**
 * Earthquake push fields, kept as received strings except the intensity code and the test flag.
 * They are carried from the FCM data into an Intent and read back from it.
 */
data class EarthquakePush(
    val eventId: String,
    val hypocenter: String,
    val maxIntensityCode: Int,
    val magnitude: String,
    val depth: String,
    val occurredAt: String,
    val intensities: String,
    val officialUrl: String,
    val revision: String,
    // Marks a delivery test; only the push data can set it.
    val testMessage: Boolean = false,
) {
    /**
     * This is recomputed on each read, and a code of 0 from a missing or non-numeric push value
     * shows as "-".
     */
    val maxIntensityLabel: String
        get() = intensityLabel(maxIntensityCode)

    /**
     * This returns the same Intent after adding extras so it can be chained. The intensity is
     * stored as an Int and must be read with getIntExtra.
     */
    fun putInto(intent: Intent): Intent = intent.apply {
        putExtra(EXTRA_KIND, "earthquake")
        putExtra(EXTRA_EVENT_ID, eventId)
        putExtra(EXTRA_HYPOCENTER, hypocenter)
        putExtra(EXTRA_INTENSITY, maxIntensityCode)
        putExtra(EXTRA_MAGNITUDE, magnitude)
        putExtra(EXTRA_DEPTH, depth)
        putExtra(EXTRA_OCCURRED_AT, occurredAt)
        putExtra(EXTRA_INTENSITIES, intensities)
        putExtra(EXTRA_OFFICIAL_URL, officialUrl)
        putExtra(EXTRA_REVISION, revision)
    }

    companion object {
        /**
         * The messaging service also uses this key with the value "tsunami", so the value, not the
         * key, tells the two kinds of push apart.
         */
        const val EXTRA_KIND = "push_kind"
        const val EXTRA_EVENT_ID = "earthquake_event_id"
        const val EXTRA_HYPOCENTER = "earthquake_hypocenter"
        const val EXTRA_INTENSITY = "earthquake_intensity"
        const val EXTRA_MAGNITUDE = "earthquake_magnitude"
        const val EXTRA_DEPTH = "earthquake_depth"
        const val EXTRA_OCCURRED_AT = "earthquake_occurred_at"
        const val EXTRA_INTENSITIES = "earthquake_intensities"
        const val EXTRA_OFFICIAL_URL = "earthquake_official_url"
        const val EXTRA_REVISION = "earthquake_revision"

        /**
         * Every missing string key becomes "", and a missing or non-integer max_intensity_code
         * becomes 0: "5" gives 5 (5弱), but "5弱" gives 0. test_message counts only when it is
         * exactly "true".
         */
        fun from(data: Map<String, String>): EarthquakePush = EarthquakePush(
            eventId = data["event_id"].orEmpty(),
            hypocenter = data["hypocenter"].orEmpty(),
            maxIntensityCode = data["max_intensity_code"]?.toIntOrNull() ?: 0,
            magnitude = data["magnitude"].orEmpty(),
            depth = data["depth"].orEmpty(),
            occurredAt = data["occurred_at"].orEmpty(),
            intensities = data["intensities"].orEmpty(),
            officialUrl = data["official_url"].orEmpty(),
            revision = data["revision"].orEmpty(),
            testMessage = data["test_message"] == "true",
        )

        /**
         * This returns null for a null intent or any intent whose kind is not "earthquake", and
         * after that check intent is known to be non-null. A missing intensity extra reads as 0.
         */
        fun from(intent: Intent?): EarthquakePush? {
            if (intent?.getStringExtra(EXTRA_KIND) != "earthquake") return null
            return EarthquakePush(
                eventId = intent.getStringExtra(EXTRA_EVENT_ID).orEmpty(),
                hypocenter = intent.getStringExtra(EXTRA_HYPOCENTER).orEmpty(),
                maxIntensityCode = intent.getIntExtra(EXTRA_INTENSITY, 0),
                magnitude = intent.getStringExtra(EXTRA_MAGNITUDE).orEmpty(),
                depth = intent.getStringExtra(EXTRA_DEPTH).orEmpty(),
                occurredAt = intent.getStringExtra(EXTRA_OCCURRED_AT).orEmpty(),
                intensities = intent.getStringExtra(EXTRA_INTENSITIES).orEmpty(),
                officialUrl = intent.getStringExtra(EXTRA_OFFICIAL_URL).orEmpty(),
                revision = intent.getStringExtra(EXTRA_REVISION).orEmpty(),
            )
        }
    }
}

/** Japanese seismic intensity label for codes 1..9 (5弱 = 5 ... 7 = 9); "-" for any other code. */
fun intensityLabel(code: Int): String =
    listOf("1", "2", "3", "4", "5弱", "5強", "6弱", "6強", "7").getOrElse(code - 1) { "-" }
