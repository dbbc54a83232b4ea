/*
 * Handles one location fix inside the activity. It stops further updates, merges the fix into the
 * stored region, saves that region, then passes the region and the raw coordinates to the
 * callback.
 */
package org.mellaza.bousai

import android.content.ContextWrapper
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.activity.ComponentActivity
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {

    // Takes a single location fix, stores it rounded to three decimals and reports it.
    private class AcquireListener(
        private val lm: LocationManager,
        private val owner: ContextWrapper,
        private val done: (Region, Double, Double) -> Unit
    ) : LocationListener {
        override fun onLocationChanged(l: Location) {
            try {
                // Unregistering first makes the listener act once. A SecurityException here is
                // ignored, so the fix is still saved.
                lm.removeUpdates(this)
            } catch (e: SecurityException) {
            }
            // Rounding example: 35.68945 → 35689.45 → 35689 → 35.689.
            val r = Prefs.resolve(owner).copy(
                lat = (l.latitude * 1000).roundToInt() / 1000.0,
                lng = (l.longitude * 1000).roundToInt() / 1000.0,
                approximate = true,
                locationGranted = true,
                detected = true
            )
            Prefs.save(owner, r)
            // The callback gets the unrounded coordinates, not the rounded ones saved in r.
            done(r, l.latitude, l.longitude)
        }
    }
}
