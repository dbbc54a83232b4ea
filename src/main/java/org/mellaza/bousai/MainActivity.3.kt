package org.mellaza.bousai

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    internal companion object {
        internal fun readLang(langDelegate: MutableState<String>): String = langDelegate.value
        private fun writeLang(langDelegate: MutableState<String>, s: String) { langDelegate.value = s }
        /**
         * Precondition: the current language must be a key of ui, or the !! throws. k must be
         * listed in keys, or indexOf returns -1 and the lookup fails.
         */
        internal fun translate(langDelegate: MutableState<String>, k: String) = ui[readLang(langDelegate)]!![keys.indexOf(k)]
        private fun writeCurrent(currentDelegate: MutableState<Region?>, r: Region?) { currentDelegate.value = r }
        private fun readSaved(savedDelegate: MutableState<Region?>): Region? = savedDelegate.value
        private fun writeSaved(savedDelegate: MutableState<Region?>, r: Region?) { savedDelegate.value = r }
        private fun readGpsLat(gpsLatDelegate: MutableState<Double?>): Double? = gpsLatDelegate.value
        private fun writeGpsLat(gpsLatDelegate: MutableState<Double?>, v: Double?) { gpsLatDelegate.value = v }
        private fun readGpsLon(gpsLonDelegate: MutableState<Double?>): Double? = gpsLonDelegate.value
        private fun writeGpsLon(gpsLonDelegate: MutableState<Double?>, v: Double?) { gpsLonDelegate.value = v }
        private fun readCe(ceDelegate: MutableState<List<Event>>): List<Event> = ceDelegate.value
        private fun writeCe(ceDelegate: MutableState<List<Event>>, v: List<Event>) { ceDelegate.value = v }
        private fun readSe(seDelegate: MutableState<List<Event>>): List<Event> = seDelegate.value
        private fun writeSe(seDelegate: MutableState<List<Event>>, v: List<Event>) { seDelegate.value = v }
        private fun readStatus(statusDelegate: MutableState<String>): String = statusDelegate.value
        internal fun writeStatus(statusDelegate: MutableState<String>, s: String) { statusDelegate.value = s }
        private fun readMunis(munisDelegate: MutableState<List<Region>>): List<Region> = munisDelegate.value
        private fun writeMunis(munisDelegate: MutableState<List<Region>>, v: List<Region>) { munisDelegate.value = v }
        private fun readPicker(pickerDelegate: MutableState<String>): String = pickerDelegate.value
        private fun writePicker(pickerDelegate: MutableState<String>, s: String) { pickerDelegate.value = s }
        private fun readShelterList(shelterListDelegate: MutableState<List<Shelter>>): List<Shelter> = shelterListDelegate.value
        private fun writeShelterList(shelterListDelegate: MutableState<List<Shelter>>, v: List<Shelter>) { shelterListDelegate.value = v }
        private fun readHazard(hazardDelegate: MutableState<String>): String = hazardDelegate.value
        private fun writeHazard(hazardDelegate: MutableState<String>, s: String) { hazardDelegate.value = s }
        private fun readNotifyOn(notifyOnDelegate: MutableState<Boolean>): Boolean = notifyOnDelegate.value
        private fun writeNotifyOn(notifyOnDelegate: MutableState<Boolean>, v: Boolean) { notifyOnDelegate.value = v }
        private fun readSoundOn(soundOnDelegate: MutableState<Boolean>): Boolean = soundOnDelegate.value
        private fun writeSoundOn(soundOnDelegate: MutableState<Boolean>, v: Boolean) { soundOnDelegate.value = v }
        private fun readSoundUri(soundUriDelegate: MutableState<String>): String = soundUriDelegate.value
        private fun writeSoundUri(soundUriDelegate: MutableState<String>, s: String) { soundUriDelegate.value = s }
        private fun readSoundName(soundNameDelegate: MutableState<String>): String = soundNameDelegate.value
        private fun writeSoundName(soundNameDelegate: MutableState<String>, s: String) { soundNameDelegate.value = s }
        private fun readVoiceOn(voiceOnDelegate: MutableState<Boolean>): Boolean = voiceOnDelegate.value
        private fun writeVoiceOn(voiceOnDelegate: MutableState<Boolean>, v: Boolean) { voiceOnDelegate.value = v }
        private fun readVoiceUri(voiceUriDelegate: MutableState<String>): String = voiceUriDelegate.value
        private fun writeVoiceUri(voiceUriDelegate: MutableState<String>, s: String) { voiceUriDelegate.value = s }
        private fun readAll(allDelegate: MutableState<List<Event>>): List<Event> = allDelegate.value
        private fun readVoiceName(voiceNameDelegate: MutableState<String>): String = voiceNameDelegate.value
        private fun writeVoiceName(voiceNameDelegate: MutableState<String>, s: String) { voiceNameDelegate.value = s }
        internal fun readPreviewVolume(previewVolumeDelegate: MutableFloatState): Float = previewVolumeDelegate.floatValue
        private fun writePreviewVolume(previewVolumeDelegate: MutableFloatState, v: Float) { previewVolumeDelegate.floatValue = v }
        private fun readPreviewing(previewingDelegate: MutableState<String?>): String? = previewingDelegate.value
        private fun writePreviewing(previewingDelegate: MutableState<String?>, s: String?) { previewingDelegate.value = s }
        private fun readDetail(detailDelegate: MutableState<Event?>): Event? = detailDelegate.value
        private fun writeAll(allDelegate: MutableState<List<Event>>, v: List<Event>) { allDelegate.value = v }
        private fun writeDetail(detailDelegate: MutableState<Event?>, e: Event?) { detailDelegate.value = e }
        private fun readEarthquakeDetail(earthquakeDetailDelegate: MutableState<EarthquakePush?>): EarthquakePush? = earthquakeDetailDelegate.value
        private fun writeEarthquakeDetail(earthquakeDetailDelegate: MutableState<EarthquakePush?>, v: EarthquakePush?) { earthquakeDetailDelegate.value = v }
        private fun readMinIntensity(minIntensityDelegate: MutableIntState): Int = minIntensityDelegate.intValue
        private fun writeMinIntensity(minIntensityDelegate: MutableIntState, v: Int) { minIntensityDelegate.intValue = v }
        private fun readShowSources(showSourcesDelegate: MutableState<Boolean>): Boolean = showSourcesDelegate.value
        private fun writeShowSources(showSourcesDelegate: MutableState<Boolean>, v: Boolean) { showSourcesDelegate.value = v }
        private fun readLegalPage(legalPageDelegate: MutableState<String>): String = legalPageDelegate.value
        private fun writeLegalPage(legalPageDelegate: MutableState<String>, s: String) { legalPageDelegate.value = s }

        private fun readCurrent(currentDelegate: MutableState<Region?>): Region? = currentDelegate.value

        /**
         * Observes the lifecycle so the sound preview stops when the app is stopped;
         * the observer is removed when the effect leaves the composition.
         */
        fun disposeEffectFor(
            lifecycleOwner: LifecycleOwner,
            preview: AudioPreviewController,
            previewing: MutableState<String?>,
            scope: DisposableEffectScope,
        ): DisposableEffectResult {
            // Forwards every lifecycle event. onLifecycleEvent acts only on ON_STOP.
            val observer = LifecycleEventObserver { owner, event -> onLifecycleEvent(preview, previewing, owner, event) }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer and stopping playback together means no preview keeps running,
            // or keeps being observed, after the effect leaves the composition.
            return scope.onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                preview.stop()
            }
        }

        /** On ON_STOP, stops the preview and clears the label of the playing sound. */
        fun onLifecycleEvent(
            preview: AudioPreviewController,
            previewing: MutableState<String?>,
            owner: LifecycleOwner,
            event: Lifecycle.Event,
        ) {
            if (event == Lifecycle.Event.ON_STOP) {
                preview.stop()
                // Clears the label as well, so the UI does not show a sound as playing after
                // playback was stopped.
                writePreviewing(previewing, null)
            }
        }

        /**
         * Shows the loading text at once on the calling thread, then fetches on a new thread. All
         * state writes from that fetch come back through runOnUiThread.
         */
        fun refresh(langDelegate: MutableState<String>, statusDelegate: MutableState<String>, activity: MainActivity, currentDelegate: MutableState<Region?>, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>) {
            writeStatus(statusDelegate, translate(langDelegate, "loading"))
            thread {
                refreshInBackground(activity, currentDelegate, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate, statusDelegate, langDelegate)
            }
        }

        fun refreshInBackground(activity: MainActivity, currentDelegate: MutableState<Region?>, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, statusDelegate: MutableState<String>, langDelegate: MutableState<String>) {
            try {
                // The three fetches run in order. Any exception skips publishRefresh, so the
                // previous lists stay as they were and only the status changes.
                val a = Api.events()
                // With no current region, no request is made and the list becomes empty.
                val x = readCurrent(currentDelegate)?.let { Api.region(it) } ?: emptyList()
                val y = readSaved(savedDelegate)?.let { Api.region(it) } ?: emptyList()
                // The lists are published together on the UI thread, so the three lists are never
                // shown from different fetches.
                activity.runOnUiThread {
                    publishRefresh(a, x, y, activity, allDelegate, ceDelegate, seDelegate, detailDelegate, statusDelegate)
                }
            } catch (e: Exception) {
                // Only the status text is replaced. The lists from the last successful refresh
                // stay on screen.
                activity.runOnUiThread { publishFailure(langDelegate, statusDelegate) }
            }
        }

        /**
         * Called on the UI thread with the fetched lists: a is the general list, x the current
         * region's, y the saved region's.
         */
        fun publishRefresh(a: List<Event>, x: List<Event>, y: List<Event>, activity: MainActivity, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, statusDelegate: MutableState<String>) {
            writeAll(allDelegate, a); writeCe(ceDelegate, x); writeSe(seDelegate, y)
            // An event id passed in the launch intent opens that event's detail after the first
            // successful refresh.
            val id = activity.intent.getStringExtra("event_id")
            if (id != null) {
                // Searches a, then x, then y, and the first match wins. If no event has that id,
                // the detail is set to null.
                writeDetail(detailDelegate, (a + x + y).find { it.id == id })
                // The extra is removed after one use, so later refreshes do not reopen the same
                // detail.
                activity.intent.removeExtra("event_id")
            }
            // An empty status clears the loading text.
            writeStatus(statusDelegate, "")
        }

        fun publishFailure(langDelegate: MutableState<String>, statusDelegate: MutableState<String>) {
            writeStatus(statusDelegate, translate(langDelegate, "failure"))
        }

        fun onPermissionsResult(activity: MainActivity, prefs: android.content.SharedPreferences, currentDelegate: MutableState<Region?>, gpsLatDelegate: MutableState<Double?>, gpsLonDelegate: MutableState<Double?>, langDelegate: MutableState<String>, statusDelegate: MutableState<String>, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, results: Map<String, Boolean>) {
            // Any granted permission is enough, for example coarse location without fine.
            if (results.values.any { it }) {
                activity.acquire { r, lat, lon ->
                    onLocationAcquired(prefs, currentDelegate, gpsLatDelegate, gpsLonDelegate, langDelegate, statusDelegate, activity, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate, r, lat, lon)
                }
            } else {
                // Location is not requested when every permission was refused.
                writeStatus(statusDelegate, translate(langDelegate, "denied"))
            }
        }

        fun onLocationAcquired(prefs: android.content.SharedPreferences, currentDelegate: MutableState<Region?>, gpsLatDelegate: MutableState<Double?>, gpsLonDelegate: MutableState<Double?>, langDelegate: MutableState<String>, statusDelegate: MutableState<String>, activity: MainActivity, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, r: Region, lat: Double, lon: Double) {
            // The state is written before refresh, because refreshInBackground reads the current
            // region from currentDelegate.
            writeCurrent(currentDelegate, r); writeGpsLat(gpsLatDelegate, lat); writeGpsLon(gpsLonDelegate, lon)
            // Coordinates are stored as strings, so readers must parse them back. apply() writes
            // asynchronously.
            prefs.edit().putString("current", regionJson(r)).putString("gps_lat", lat.toString()).putString("gps_lon", lon.toString()).apply()
            refresh(langDelegate, statusDelegate, activity, currentDelegate, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate)
        }

        fun onNotifyToggled(prefs: android.content.SharedPreferences, notifyOnDelegate: MutableState<Boolean>, it: Boolean) {
            // The state changes first and the preference is saved after it. apply() does not wait
            // for the disk write.
            writeNotifyOn(notifyOnDelegate, it); prefs.edit().putBoolean("notify", it).apply()
        }

        fun onRingtonePicked(activity: MainActivity, prefs: android.content.SharedPreferences, soundUriDelegate: MutableState<String>, soundNameDelegate: MutableState<String>, res: androidx.activity.result.ActivityResult) {
            // A cancelled picker changes nothing.
            if (res.resultCode == RESULT_OK) {
                // From API 33 the class-typed getParcelableExtra is used. Older versions use the
                // deprecated untyped call.
                @Suppress("DEPRECATION")
                val uri = if (android.os.Build.VERSION.SDK_INT >= 33) res.data?.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri::class.java)
                          else res.data?.getParcelableExtra<android.net.Uri>(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // A null URI leaves the previous sound and its name in place.
                if (uri != null) {
                    // Order matters: the old URI is read and released before the state is
                    // overwritten with the new one.
                    releasePersisted(activity, readSoundUri(soundUriDelegate)); writeSoundUri(soundUriDelegate, uri.toString()); writeSoundName(soundNameDelegate, ringtoneName(activity, uri))
                    // Preferences are filled from the state values just written, so state and
                    // storage hold the same URI and name.
                    prefs.edit().putString("sound_uri", readSoundUri(soundUriDelegate)).putString("sound_name", readSoundName(soundNameDelegate)).apply()
                    // Called only after the new URI is stored, and it receives that new URI.
                    NotificationWorker.ensureChannel(activity, true, readSoundUri(soundUriDelegate))
                }
            }
        }

        fun onSoundDocumentPicked(activity: MainActivity, prefs: android.content.SharedPreferences, soundUriDelegate: MutableState<String>, soundNameDelegate: MutableState<String>, uri: android.net.Uri?) {
            if (uri != null) {
                // persistUri gets the new URI together with the previous one. The previous one is
                // read before the state is overwritten.
                persistUri(activity, uri, readSoundUri(soundUriDelegate)); writeSoundUri(soundUriDelegate, uri.toString()); writeSoundName(soundNameDelegate, documentName(activity, uri))
                prefs.edit().putString("sound_uri", readSoundUri(soundUriDelegate)).putString("sound_name", readSoundName(soundNameDelegate)).apply()
                NotificationWorker.ensureChannel(activity, true, readSoundUri(soundUriDelegate))
            }
        }

        fun onVoiceDocumentPicked(activity: MainActivity, prefs: android.content.SharedPreferences, voiceUriDelegate: MutableState<String>, voiceNameDelegate: MutableState<String>, uri: android.net.Uri?) {
            if (uri != null) {
                // Same order as for the sound, but no notification channel is touched for the
                // voice.
                persistUri(activity, uri, readVoiceUri(voiceUriDelegate)); writeVoiceUri(voiceUriDelegate, uri.toString()); writeVoiceName(voiceNameDelegate, documentName(activity, uri))
                prefs.edit().putString("voice_uri", readVoiceUri(voiceUriDelegate)).putString("voice_name", readVoiceName(voiceNameDelegate)).apply()
            }
        }

    }
}
