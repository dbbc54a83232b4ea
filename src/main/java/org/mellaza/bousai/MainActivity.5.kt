package org.mellaza.bousai

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Upper bound on event rows in the main list.
         */
        private const val MAX_MAIN_ITEMS = 30
    }

    /**
     * Coarse and fine location are requested in one launch so the user can grant either. The
     * outlined button only sets the picker to "current".
     */
    @Composable
    private fun ColumnScope.permissionRow(lang: MutableState<String>, lp: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, picker: MutableState<String>) { Text(tr(lang, "permission"), style = MaterialTheme.typography.bodySmall); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Button({ lp.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) }) { Text(tr(lang, "location")) }; OutlinedButton({ picker.value = "current" }) { Text(tr(lang, "manual")) } } }

    @Composable
    private fun ColumnScope.strongMotionSection() { StrongMotionMonitor() }

    @Composable
    private fun ColumnScope.eventList(all: MutableState<List<Event>>, status: MutableState<String>, lang: MutableState<String>, detail: MutableState<Event?>) {
        // Only the first MAX_MAIN_ITEMS events are drawn. An empty list shows the status text, or
        // the "noneNation" label while the status is blank.
        if (all.value.isEmpty()) Text(status.value.ifBlank { tr(lang, "noneNation") }) else all.value.take(MAX_MAIN_ITEMS).forEach { EventRow(it, lang.value, { k: String -> tr(lang, k) }, true) { detail.value = it } }
    }

}
