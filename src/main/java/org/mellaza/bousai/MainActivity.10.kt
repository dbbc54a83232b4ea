package org.mellaza.bousai

import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    @Composable private fun RowScope.previewButtonLabel(labels: List<String>, previewing: MutableState<String?>) {
        Text(if (previewingValue(previewing) == "voice") labels[9] else labels[8])
    }

    // Stops playback and falls back to the default text-to-speech voice, releasing the picked file.
    private fun stopVoicePreview(
        preview: AudioPreviewController,
        prefs: SharedPreferences,
        previewing: MutableState<String?>,
        voiceUri: MutableState<String>,
        voiceName: MutableState<String?>,
    ) {
        preview.stop()
        setPreviewing(previewing, null)
        releasePersisted(this, voiceUriValue(voiceUri))
        setVoiceUri(voiceUri, "tts_default")
        setVoiceName(voiceName, null)
        // Persists the fallback voice and drops the stored name, so a restart doesn't bring back
        // the released file.
        prefs.edit().putString("voice_uri", voiceUriValue(voiceUri)).remove("voice_name").apply()
    }

    @Composable private fun RowScope.stopButtonLabel(labels: List<String>) {
        Text(labels[3])
    }

    private fun onVolumeChange(preview: AudioPreviewController, prefs: SharedPreferences, previewVolume: MutableFloatState, value: Float) {
        setPreviewVolume(previewVolume, value)
        preview.setVolume(value)
        prefs.edit().putFloat("preview_volume", value).apply()
    }

    private fun openNotificationSettings(preview: AudioPreviewController, previewing: MutableState<String?>) {
        // Preview playback stops before leaving for the system notification settings.
        preview.stop()
        setPreviewing(previewing, null)
        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }

    @Composable private fun RowScope.notificationLabel(labels: List<String>) {
        Text(labels[4])
    }

    private fun selectLegalPage(index: Int, legalPage: MutableState<String?>) {
        // The index must be 0 to 3 (terms, disclaimer, privacy, sources). Any other value throws.
        setLegalPage(legalPage, listOf("terms", "disclaimer", "privacy", "sources")[index])
    }

    @Composable private fun RowScope.legalItemLabel(label: String) { Text(label) }

    private fun selectContact(legalPage: MutableState<String?>) { setLegalPage(legalPage, "contact") }

    @Composable private fun RowScope.legalLabel(lang: MutableState<String>) {
        Text(legalLabels(langValue(lang))[4])
    }

    private fun showSourcesDialog(showSources: MutableState<Boolean>) { setShowSources(showSources, true) }

    @Composable private fun RowScope.sourcesLabel(lang: MutableState<String>) {
        Text(t(lang, "sources"))
    }

    private fun loadMunicipalities(munis: MutableState<List<Region>>, lang: MutableState<String>, status: MutableState<String?>) {
        // Fetches only while the list is empty. A failed fetch leaves it empty, so the next call
        // tries again.
        if (munisValue(munis).isEmpty()) thread {
            // The request runs on a worker thread; state is only written back through
            // runOnUiThread.
            try { val x = Api.municipalities(); runOnUiThread { setMunis(munis, x) } }
            catch (e: Exception) { runOnUiThread { setStatus(status, t(lang, "failure")) } }
        }
    }

    private fun onRegionPicked(
        prefs: SharedPreferences,
        picker: MutableState<String?>,
        current: MutableState<Region?>,
        gpsLat: MutableState<Double?>,
        gpsLon: MutableState<Double?>,
        saved: MutableState<Region?>,
        lang: MutableState<String>,
        status: MutableState<String?>,
        all: MutableState<List<Event>>,
        ce: MutableState<List<Event>>,
        se: MutableState<List<Event>>,
        detail: MutableState<Event?>,
        r: Region,
    ) {
        // A region picked for "current" replaces any GPS fix, so the coordinates are cleared in
        // both state and prefs. Any other picker value sets the saved region.
        if (pickerValue(picker) == "current") {
            setCurrentRegion(current, r); setGpsLat(gpsLat, null); setGpsLon(gpsLon, null)
            prefs.edit().putString("current", regionJson(r)).remove("gps_lat").remove("gps_lon").apply()
        } else { setSavedRegion(saved, r); prefs.edit().putString("saved", regionJson(r)).apply() }
        // The picker closes first, then refresh runs with the region just stored.
        setPicker(picker, null)
        refresh(lang, status, this, current, saved, all, ce, se, detail)
    }

    private fun clearPicker(picker: MutableState<String?>) { setPicker(picker, null) }

    private fun clearDetail(detail: MutableState<Event?>) { setDetail(detail, null) }

    @Composable private fun eventLink(e: Event, lang: MutableState<String>) {
        // Keyed on the event, so a different event gets a new click handler for its own URL.
        val onClick = remember(this, e) { { open(e.url) } }
        TextButton(onClick = onClick) { Text(t(lang, "official")) }
    }

    @Composable private fun closeDetailButton(detail: MutableState<Event?>, lang: MutableState<String>) {
        val onClick = remember { { setDetail(detail, null) } }
        TextButton(onClick = onClick) { Text(t(lang, "close")) }
    }

    @Composable private fun eventTitleText(e: Event, lang: MutableState<String>) {
        Text(eventTitle(e, langValue(lang)))
    }

}
