package org.mellaza.bousai

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

    @Composable
    private fun EventDetailBody(
        e: Event,
        lang: MutableState<String>
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(eventSummary(e, currentLang(lang)))
            Text(translate(lang, "updated") + ": " + e.published)
            // Outside Japanese, the official title and summary are added in small type under the
            // summary built for the current language, so the original wording is always on screen.
            if (currentLang(lang) != "ja") {
                Text(
                    "Official Japanese original:\n" + e.title + "\n" + e.summary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    private fun dismissEarthquakeDetail(
        earthquakeDetail: MutableState<EarthquakePush?>
    ) {
        // Setting the detail to null closes it.
        setEarthquakeDetail(earthquakeDetail, null)
    }

    @Composable
    private fun CloseButton(
        earthquakeDetail: MutableState<EarthquakePush?>,
        lang: MutableState<String>
    ) {
        TextButton(onClick = { dismissEarthquakeDetail(earthquakeDetail) }) {
            Text(translate(lang, "close"))
        }
    }

    @Composable
    private fun StrongMotionButton() {
        TextButton(onClick = { openStrongMotionMonitor() }) {
            Text("強震モニタ")
        }
    }

    @Composable
    private fun EarthquakeDetail(
        push: EarthquakePush,
        lang: MutableState<String>
    ) {
        // Scrolls so a long intensity list stays reachable on small screens.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // These labels stay in Japanese whatever lang holds.
            Text("震源地：${push.hypocenter}", style = MaterialTheme.typography.titleMedium)
            Text("最大震度：${push.maxIntensityLabel}")
            Text("マグニチュード：${push.magnitude}")
            Text("深さ：${push.depth}")
            Text("発生時刻：${push.occurredAt}")

            // isNotBlank skips empty and whitespace-only data, so the divider and heading never
            // appear without content.
            if (push.intensities.isNotBlank()) {
                HorizontalDivider()
                Text("各地の震度", style = MaterialTheme.typography.titleMedium)
                Text(formatIntensities(push.intensities))
            }

            // The link button appears only for a non-blank URL, so open is never called with a
            // blank one.
            if (push.officialUrl.isNotBlank()) {
                TextButton(onClick = { open(push.officialUrl) }) {
                    Text(translate(lang, "official"))
                }
            }
        }
    }
}
