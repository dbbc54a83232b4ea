/*
 * Takes a location fix, stops further updates and resolves the fix to a Region off the calling
 * thread, then passes the result to the callback on the UI thread.
 */
package org.mellaza.bousai

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

import kotlin.concurrent.thread

class OneShotLocationListener(private val lm: LocationManager, private val activity: MainActivity, private val done: (Region, Double, Double) -> Unit) : LocationListener {
    override fun onLocationChanged(location: Location) {
        lm.removeUpdates(this)
        // The lookup runs on a new thread, so the location callback returns without waiting for
        // it.
        thread {
            // Failures are dropped, so done is never called if the lookup throws.
            runCatching { Api.reverse(location.latitude, location.longitude) }.onSuccess { region ->
                activity.runOnUiThread { done(region, location.latitude, location.longitude) }
            }
        }
    }

}
