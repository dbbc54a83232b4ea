package org.mellaza.bousai

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    @Composable
    private fun hazardOptionText(v: String, lang: MutableState<String>) {
        Text(hazardName(langOf(lang), v), maxLines = 1)
    }

    // Looks up shelters off the main thread and posts the result back to the UI.
    private fun searchShelters(
        gpsLat: MutableState<Double?>,
        gpsLon: MutableState<Double?>,
        lang: MutableState<String>,
        status: MutableState<String>,
        hazard: MutableState<String>,
        shelterList: MutableState<List<Shelter>>
    ) {
        // Coordinates are read before the thread starts, so the request uses the position at tap
        // time.
        val lat = latOf(gpsLat)
        val lon = lonOf(gpsLon)
        // Without both coordinates no request is made and the "denied" text is shown instead.
        if (lat == null || lon == null) {
            status.value = tr(lang, "denied")
            return
        }
        status.value = tr(lang, "loading")
        // The network call runs on a worker thread because Android rejects network access on the
        // main thread.
        thread {
            try {
                val x = Api.shelters(lat, lon, hazardOf(hazard))
                // Results come back through runOnUiThread so the list and status are only written
                // on the main thread. Clearing status hides the loading text.
                runOnUiThread { setShelters(shelterList, x); status.value = "" }
            } catch (e: Exception) { runOnUiThread { status.value = tr(lang, "failure") } }
        }
    }

    @Composable
    private fun ColumnScope.shelterList(
        shelterlist: MutableState<List<Shelter>>,
        lang: MutableState<String>,
        activity: MainActivity
    ) {
        val list = shelterlist.value
        // weight(1f) lets the list fill the column's remaining height.
        LazyColumn(Modifier.weight(1f)) {
            items(list) { s ->
                ElevatedCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxSize()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            if (langOf(lang) == "ja") s.name else tr(lang, "official") + ": " + s.name,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(s.prefecture + " " + s.municipality + " " + s.address)
                        Text(
                            tr(lang, "distance") + ": " + s.distance + " km · " +
                            tr(lang, "type") + ": " + hazardName(langOf(lang), s.hazard)
                        )
                        TextButton({ activity.open(s.maps) }) { Text(tr(lang, "maps")) }
                    }
                }
            }
        }
    }

    @Composable
    private fun RowScope.searchButton(
        gpsLat: MutableState<Double?>,
        gpsLon: MutableState<Double?>,
        lang: MutableState<String>,
        status: MutableState<String>,
        activity: MainActivity,
        hazard: MutableState<String>,
        shelterList: MutableState<List<Shelter>>
    ) {
        Button(
            { activity.searchShelters(gpsLat, gpsLon, lang, status, hazard, shelterList) },
            Modifier.weight(1f)
        ) {
            Text(tr(lang, "search"))
        }
    }

    @Composable
    private fun ColumnScope.warningSection(
        activity: MainActivity,
        refs: List<String>
    ) {
        // refs needs at least five entries, or the indexing below throws.
        TextButton({ activity.open("https://www.metoc.navy.mil/jtwc/jtwc.html") }) { Text(refs[1]) }
        Text(refs[2], style = MaterialTheme.typography.bodySmall)
        Text(refs[3], style = MaterialTheme.typography.bodySmall)
        Text(refs[4], style = MaterialTheme.typography.bodySmall)
    }
}
