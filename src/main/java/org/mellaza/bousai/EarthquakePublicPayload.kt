/*
 * Builds EarthquakePush values from JSON rows or generic events, returning null when required data
 * is missing. fromJson reads a nested "earthquake" object or the row itself. fromEvent prefers an
 * attached earthquake, otherwise it scrapes labelled fields from the title and summary.
 */
package org.mellaza.bousai

import org.json.JSONObject

object EarthquakePublicPayload {
    fun fromJson(row: JSONObject): EarthquakePush? {
        val quake = row.optJSONObject("earthquake") ?: row
        if (!quake.has("max_intensity_code") || !quake.has("occurred_at") || quake.optString("event_id").isBlank()) return null
        return EarthquakePush.from(
            listOf("event_id", "hypocenter", "max_intensity_code", "magnitude", "depth", "occurred_at", "intensities", "official_url", "revision")
                .associateWith { quake.optString(it).takeUnless { value -> value == "null" }.orEmpty() },
        )
    }

    fun fromEvent(event: Event): EarthquakePush? {
        event.earthquake?.let { return it }
        if (!event.type.equals("earthquake", true)) return null
        val text = "${event.title}\n${event.summary}"
        fun value(pattern: String): String? = Regex(pattern).find(text)?.groupValues?.get(1)?.trim()
        val id = value("""地震ID[：:\s]*([A-Za-z0-9_-]+)""") ?: return null
        val intensity = value("""最大震度[：:\s]*([1-7](?:弱|強)?)""") ?: return null
        // Seismic intensity label to code 1..9 (5弱 = 5 ... 7 = 9)
        val code = when (intensity) { "1" -> 1; "2" -> 2; "3" -> 3; "4" -> 4; "5弱" -> 5; "5強" -> 6; "6弱" -> 7; "6強" -> 8; "7" -> 9; else -> return null }
        // Accepts year-month-day joined by "-" or "/", then a space or T, then hour:minute with
        // optional seconds.
        val occurred = value("""発生(?:日時|時刻)?[：:\s]*(\d{4}[-/]\d{1,2}[-/]\d{1,2}[ T]\d{1,2}:\d{2}(?::\d{2})?)""") ?: return null
        // The hypocenter takes the rest of its line, cut at the next label. A line with the
        // hypocenter label followed by the maximum-intensity label keeps only the text in between.
        val hypocenter = value("""震源地[：:\s]*([^\n]+)""")
            ?.split(Regex("""最大震度|マグニチュード|深さ|発生"""))
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        if (hypocenter.isBlank()) return null
        // Magnitude, depth and intensities are not in the text, so they are passed empty.
        return EarthquakePush(id, hypocenter, code, "", "", occurred, "", event.url, event.updated)
    }
}
