/*
 * Records notified event identities in private preferences and posts at most one notification per
 * identity. A shared lock serialises the settings check, the reservation of the id and the
 * posting.
 */
package org.mellaza.bousai

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

internal class EarthquakeAlertStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("bousai", Context.MODE_PRIVATE)

    /**
     * Uses the same lock as deliver, so it never sees a reservation that is halfway written.
     */
    fun wasNotified(event: EarthquakePush): Boolean = synchronized(lock) {
        EarthquakeAlertPolicy.identities(event).any { it in notifiedIds() }
    }

    fun deliver(event: EarthquakePush, now: Long, post: () -> Boolean): Boolean = synchronized(lock) {
        if (!prefs.getBoolean("notify", true)) return false
        val threshold = prefs.getInt(
            "earthquake_min_intensity",
            EarthquakeAlertPolicy.DEFAULT_MIN_INTENSITY
        )
        if (!EarthquakeAlertPolicy.eligible(event, threshold, now)) return false
        // Keeps a copy of the stored set so a failed post can restore it exactly.
        val previous = notifiedIds().toSet()
        val identities = EarthquakeAlertPolicy.identities(event)
        if (identities.any { it in previous }) return false
        // The id is reserved before posting, and the list is trimmed to 1000 entries. Which older
        // ids are dropped follows the iteration order of the stored set.
        val reserved = (previous + identities).toList().takeLast(MAX_REMEMBERED_IDS).toSet()
        // If the reservation cannot be written, nothing is posted.
        if (!prefs.edit().putStringSet(KEY, reserved).commit()) return false
        return try {
            if (!post()) {
                // Rolls back the reservation so a later push for the same event can still notify.
                prefs.edit().putStringSet(KEY, previous).commit()
                false
            } else true
        } catch (exception: Exception) {
            prefs.edit().putStringSet(KEY, previous).commit()
            Log.w("BousaiAlert", "Earthquake notification failed", exception)
            false
        }
    }

    private fun notifiedIds() = prefs.getStringSet(KEY, emptySet()).orEmpty()

    companion object {
        private const val KEY = "earthquake_notified_ids_v2"
        private const val MAX_REMEMBERED_IDS = 1_000
        // It lives in the companion, so every store instance in the process shares one lock.
        private val lock = Any()
    }
}
