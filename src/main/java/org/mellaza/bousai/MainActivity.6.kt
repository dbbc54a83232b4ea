package org.mellaza.bousai

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The saved-region buttons row and the hazard selection section of the main screen.
// Helpers used here are declared elsewhere in this class:
//   private fun t(lang: MutableState<String>, k: String): String
//   private fun savedRegion(saved: MutableState<Region?>): Region?
//   private fun setSavedRegion(saved: MutableState<Region?>, region: Region?)
//   private fun setEvents(se: MutableState<List<Event>>, list: List<Event>)
//   private fun setPicker(picker: MutableState<String>, s: String)
//   private fun shelterList(state: MutableState<List<Shelter>>): List<Shelter>
//   private fun hazard(state: MutableState<String>): String
//   private fun setHazard(state: MutableState<String>, s: String)
//   @Composable private fun chipLabel(v: String, lang: MutableState<String>)
//   @Composable private fun searchButtonLabel(lang: MutableState<String>)
//   @Composable private fun ColumnScope.shelterCard(shelter: Shelter, activity: MainActivity, lang: MutableState<String>)
//   private fun searchShelters(
//       gpsLat: MutableState<String>, gpsLon: MutableState<String>, lang: MutableState<String>,
//       status: MutableState<String>, activity: MainActivity, hazard: MutableState<String>,
//       shelterList: MutableState<List<Shelter>>)
// Top-level, declared in another file of the package: val hazardIds: List<String>
class MainActivity : ComponentActivity() {

    /** Save/change button for the saved region, and a delete button while one is saved. */
    @Composable
    private fun StationPickerContent(
        prefs: SharedPreferences,
        picker: MutableState<String>,
        saved: MutableState<Region?>,
        lang: MutableState<String>,
        se: MutableState<List<Event>>,
    ) {
        // The same button saves or changes the region; its label depends on whether one is stored.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { setPicker(picker, "saved") }) {
                Text(t(lang, if (savedRegion(saved) == null) "save" else "change"))
            }
            // Delete is offered only while a region is saved.
            if (savedRegion(saved) != null) {
                // Deleting clears the region, its events and the stored "saved" key together;
                // apply() writes the preference asynchronously.
                OutlinedButton(onClick = {
                    setSavedRegion(saved, null)
                    setEvents(se, emptyList())
                    prefs.edit().remove("saved").apply()
                }) { Text(t(lang, "delete")) }
            }
        }
    }

    /** Notice, hazard chips, search button and the found shelters. */
    @Composable
    private fun ColumnScope.HazardChipsAndSearch(
        lang: MutableState<String>,
        hazardState: MutableState<String>,
        gpsLat: MutableState<String>,
        gpsLon: MutableState<String>,
        status: MutableState<String>,
        shelterListState: MutableState<List<Shelter>>,
    ) {
        Text(t(lang, "notice"), style = MaterialTheme.typography.bodySmall)
        Text(t(lang, "selectHazard"))
        // Horizontal scrolling keeps chips reachable when they exceed the width;
        // rememberScrollState keeps the offset across recompositions.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // Selection compares against one hazard string, so at most one chip is selected.
            // Tapping the selected chip sets the same value and never deselects it. A value
            // matching no id leaves all chips unselected.
            hazardIds.forEach { id ->
                FilterChip(selected = hazard(hazardState) == id, onClick = { setHazard(hazardState, id) },
                    label = { chipLabel(id, lang) })
            }
        }
        // States are passed rather than read, so the search sees their values at click time.
        Button(
            onClick = {
                searchShelters(gpsLat, gpsLon, lang, status, this@MainActivity, hazardState, shelterListState)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            searchButtonLabel(lang)
        }
        // An empty list shows no cards. this@MainActivity is needed because plain `this` here is
        // the ColumnScope receiver.
        shelterList(shelterListState).forEach { s ->
            Card { shelterCard(s, this@MainActivity, lang) }
        }
    }
}
