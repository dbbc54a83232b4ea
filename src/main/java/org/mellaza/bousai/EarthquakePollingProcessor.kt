/*
 * Turns a polled event list into earthquake alerts. The first run only records a baseline: every
 * current earthquake ID is stored as seen and as an initial ID, and it returns 0 so existing
 * quakes never alert. Later runs send each earthquake outside that initial set through
 * EarthquakePublicPayload and EarthquakeNotifier, and return how many were posted. Writes use
 * commit and throw on failure, so the caller learns that state was not saved.
 * An earthquake already in the seen set is skipped, so each one is sent through at most once.
 */
package org.mellaza.bousai

import android.content.Context
import android.util.Log

object EarthquakePollingProcessor {
    fun process(context: Context, events: List<Event>, now: Long = System.currentTimeMillis(), onPosted: (Event) -> Unit = {}): Int {
        val prefs = context.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        val seen = (prefs.getStringSet("seen", emptySet()) ?: emptySet()).toMutableSet()
        // The type match ignores case, and the first event with a given id wins.
        val earthquakes = events.filter { it.type.equals("earthquake", true) }.distinctBy { it.id }
        if (!prefs.getBoolean("earthquake_poll_baseline_v3", false)) {
            seen += earthquakes.map { it.id }
            // The stored set is capped at 500 entries.
            val saved = prefs.edit().putStringSet("seen", seen.toList().takeLast(500).toSet())
                .putStringSet("earthquake_poll_initial_ids_v3", earthquakes.map { it.id }.toSet())
                .putBoolean("earthquake_poll_baseline_v3", true)
                .commit()
            if (!saved) throw IllegalStateException("Polling baseline could not be saved")
            return 0
        }
        val initialIds = prefs.getStringSet("earthquake_poll_initial_ids_v3", emptySet()) ?: emptySet()
        var posted = 0
        earthquakes.forEach { event ->
            if (event.id in seen) return@forEach
            if (event.id !in initialIds) {
                val quake = EarthquakePublicPayload.fromEvent(event)
                if (quake == null) {
                    Log.w("BousaiAlert", "Polling quake skipped: explicit intensity/occurrence metadata missing")
                } else if (EarthquakeNotifier.notify(context, quake, polling = true, now = now)) {
                    posted++
                    onPosted(event)
                }
                // The ID is recorded whether parsing failed, the notifier declined, or the alert
                // was posted.
                seen += event.id
            }
        }
        if (!prefs.edit().putStringSet("seen", seen.toList().takeLast(500).toSet()).commit()) {
            throw IllegalStateException("Polling seen IDs could not be saved")
        }
        return posted
    }
}
