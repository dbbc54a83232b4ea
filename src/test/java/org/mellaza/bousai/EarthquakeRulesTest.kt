/*
 * Plain JUnit tests, without a Robolectric runner, of four pieces: EarthquakeAlertPolicy's
 * eligibility and time parsing, EarthquakePublicPayload's two parsers, and intensityLabel. The
 * fixed instant now anchors every time-dependent case. quake shifts occurredAt from now by an
 * offset, so the age window is tested to the second.
 */
package org.mellaza.bousai

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under job 12's nationwide path: alert policy, time formats, payload parsing, labels. */
class EarthquakeRulesTest {
    private val now = Instant.parse("2025-03-01T00:00:00Z").toEpochMilli()
    /**
     * Builds a push with the given id, intensity code and occurredAt, an ISO instant string offset
     * from now. All other text fields stay empty.
     */
    private fun quake(code: Int, offsetMillis: Long = 0, id: String = "e1") =
        EarthquakePush(id, "宮城県沖", code, "", "", Instant.ofEpochMilli(now + offsetMillis).toString(), "", "", "")

    @Test
    fun policyChecksIntensityIdAndAgeWindow() {
        val p = EarthquakeAlertPolicy
        assertTrue(p.eligible(quake(1), 0, now))          // threshold 0 acts as 1
        assertTrue(p.eligible(quake(9), 12, now))         // threshold 12 acts as 9
        assertFalse(p.eligible(quake(8), 12, now))
        assertFalse(p.eligible(quake(3), 4, now))
        assertTrue(p.eligible(quake(4), 4, now))
        // A code of 0 or 10 is refused even when it meets the threshold.
        assertFalse(p.eligible(quake(0), 0, now))
        assertFalse(p.eligible(quake(10), 1, now))
        // A blank id or an occurredAt that cannot be parsed makes the push ineligible.
        assertFalse(p.eligible(quake(5, id = " "), 3, now))
        assertFalse(p.eligible(quake(5).copy(occurredAt = "昨日"), 3, now))
        // The window runs from 15 minutes in the past to 2 minutes in the future, with both ends
        // included. One second beyond either end is refused, and so is 3 minutes ahead.
        assertTrue(p.eligible(quake(5, -15 * 60_000L), 3, now))
        assertFalse(p.eligible(quake(5, -15 * 60_000L - 1000), 3, now))
        assertTrue(p.eligible(quake(5, 2 * 60_000L), 3, now))
        assertFalse(p.eligible(quake(5, 2 * 60_000L + 1000), 3, now))
        assertFalse(p.eligible(quake(5, 3 * 60_000L), 3, now))
    }

    @Test
    fun occurrenceTimeFormats() {
        // Every accepted format stands for the same moment, 19:12 UTC, which is 04:12 at +09:00.
        // So strings without an offset are read as +09:00 local time, and surrounding spaces are
        // trimmed.
        val expected = Instant.parse("2025-02-28T19:12:00Z").toEpochMilli()
        listOf("2025-02-28T19:12:00Z", "2025-03-01T04:12:00+09:00", " 2025-03-01 04:12:00 ", "2025-03-01 04:12",
            "2025/03/01 04:12", "2025/03/01 04:12:00", "2025-03-01T04:12:00", "2025年3月1日4時12分", "2025年3月1日4時12分0秒")
            .forEach { assertEquals(it, expected, EarthquakeAlertPolicy.occurrenceMillis(it)) }
        // An impossible day, a date with no time, an empty string and a time alone each give null.
        listOf("2025-02-30 04:12:00", "2025-03-01", "", "04:12").forEach { assertNull(it, EarthquakeAlertPolicy.occurrenceMillis(it)) }
    }

    @Test
    fun payloadFromJsonRows() {
        // The nested earthquake object supplies every field and the outer id is ignored. A null
        // depth becomes empty, and the numeric revision becomes "2".
        val nested = JSONObject("""{"id":"row","event_type":"earthquake","earthquake":{"event_id":"e1","hypocenter":"宮城県沖",
            "max_intensity_code":5,"magnitude":"6.1","depth":null,"occurred_at":"2025-03-01T04:12:00+09:00","revision":2}}""")
        assertEquals(EarthquakePush("e1", "宮城県沖", 5, "6.1", "", "2025-03-01T04:12:00+09:00", "", "", "2"), EarthquakePublicPayload.fromJson(nested))
        // A flat row is read directly: the string intensity code is parsed to 6, and missing text
        // fields become empty.
        val row = JSONObject("""{"event_id":"e2","max_intensity_code":"6","occurred_at":"2025-03-01 04:12"}""")
        assertEquals(EarthquakePush("e2", "", 6, "", "", "2025-03-01 04:12", "", "", ""), EarthquakePublicPayload.fromJson(row))
        // A missing intensity code, a missing occurrence time or a blank event id each give null.
        assertNull(EarthquakePublicPayload.fromJson(JSONObject(row.toString()).apply { remove("max_intensity_code") }))
        assertNull(EarthquakePublicPayload.fromJson(JSONObject(row.toString()).apply { remove("occurred_at") }))
        assertNull(EarthquakePublicPayload.fromJson(JSONObject(row.toString()).put("event_id", " ")))
        // A nested object is read instead of the row, even when the row has the fields.
        assertNull(EarthquakePublicPayload.fromJson(JSONObject(row.toString()).put("earthquake", JSONObject().put("event_id", "e3"))))
    }

    @Test
    fun payloadFromEventText() {
        // Wraps a summary in an Event. Its URL and revision reappear in the push parsed from the
        // text.
        fun event(summary: String, type: String = "earthquake", quake: EarthquakePush? = null) =
            Event("x", type, 4, "地震情報", summary, "", "rev", "気象庁", "https://jma", quake)
        // The summary is parsed by its labelled parts: ID, hypocenter, strongest intensity and
        // time. 5強 maps to code 6, and the magnitude written in the text is not copied into the
        // push.
        val text = "地震ID：20250301041200\n震源地：茨城県南部 最大震度：5強\n発生日時：2025-03-01 04:12:00\nマグニチュード6.1"
        assertEquals(EarthquakePush("20250301041200", "茨城県南部", 6, "", "", "2025-03-01 04:12:00", "", "https://jma", "rev"),
            EarthquakePublicPayload.fromEvent(event(text)))
        // A plain 1 maps to code 1, and 7 maps to code 9.
        assertEquals(1, EarthquakePublicPayload.fromEvent(event(text.replace("5強", "1")))?.maxIntensityCode)
        assertEquals(9, EarthquakePublicPayload.fromEvent(event(text.replace("5強", "7")))?.maxIntensityCode)
        // Removing the hypocenter, the ID label or the time label gives null, and so does a
        // tsunami type.
        assertNull(EarthquakePublicPayload.fromEvent(event(text.replace("震源地：茨城県南部 ", ""))))
        assertNull(EarthquakePublicPayload.fromEvent(event(text.replace("地震ID", "ID"))))
        assertNull(EarthquakePublicPayload.fromEvent(event(text.replace("発生日時", "日時"))))
        assertNull(EarthquakePublicPayload.fromEvent(event(text, type = "tsunami")))
        val attached = quake(3)
        // A push already attached to the event is returned as it is, with an empty summary.
        assertEquals(attached, EarthquakePublicPayload.fromEvent(event("", quake = attached)))
        // Codes 1 to 9 have labels, and 0 and 10 show a dash.
        assertEquals(listOf("-", "1", "4", "5弱", "5強", "6弱", "6強", "7", "-"), listOf(0, 1, 4, 5, 6, 7, 8, 9, 10).map(::intensityLabel))
    }
}
