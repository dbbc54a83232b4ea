package org.mellaza.bousai

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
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
                // Updates stop before the fix is saved, so a later fix cannot overwrite the region
                // or fire done twice. A missing permission here is ignored.
                lm.removeUpdates(this)
            } catch (e: SecurityException) {
            }
            // Rounding keeps three decimals, about 100 m. For example, 35.68149 × 1000 = 35681.49,
            // which rounds to 35681 and is stored as 35.681.
            val r = Prefs.resolve(owner).copy(
                lat = (l.latitude * 1000).roundToInt() / 1000.0,
                lng = (l.longitude * 1000).roundToInt() / 1000.0,
                approximate = true,
                locationGranted = true,
                detected = true
            )
            Prefs.save(owner, r)
            // The saved region holds the rounded coordinates, but done receives the raw ones.
            done(r, l.latitude, l.longitude)
        }
    }

    // Keeps the monitor page from navigating away from bosai.go.jp over HTTPS.
    private class MotionWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A request with no URL is blocked, because returning true cancels the load.
            val u = request?.url ?: return true
            val s = u.scheme?.lowercase() ?: ""
            val h = u.host?.lowercase() ?: ""
            // Only https on a subdomain of bosai.go.jp passes. A bare bosai.go.jp host fails the
            // endsWith check.
            val ok = s == "https" && (h == "www.k01s.bosai.go.jp" || h.endsWith(".bosai.go.jp"))
            return !ok
        }
    }

    private fun dismissSources(showSources: MutableState<Boolean>) {
        setShowSources(showSources, false)
    }

    @Composable
    private fun SourcesCloseButton(showSources: MutableState<Boolean>, lang: MutableState<String>) {
        TextButton(onClick = { setShowSources(showSources, false) }) { Text(t(lang, "close")) }
    }

    @Composable
    private fun SourcesLabel(lang: MutableState<String>) {
        Text(t(lang, "sources"))
    }

    private fun dismissLegal(legalPage: MutableState<String>) {
        setLegalPage(legalPage, null)
    }

    @Composable
    private fun LegalCloseButton(legalPage: MutableState<String>, lang: MutableState<String>) {
        TextButton(onClick = { setLegalPage(legalPage, null) }) { Text(t(lang, "close")) }
    }

    @Composable
    private fun LegalTitle(doc: LegalDocument) {
        Text(doc.title)
    }

    @Composable
    private fun LegalContent(doc: LegalDocument, kind: String) {
        Column(
            modifier = Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            doc.sections.forEach { (h, p) ->
                Text(h, style = MaterialTheme.typography.titleMedium)
                Text(p)
            }
            // Only the contact document gets a mail button. Other kinds show just their sections.
            if (kind == "contact") {
                TextButton(onClick = {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@mail.example")))
                }) { Text("info@mail.example") }
            }
        }
    }

    private fun acquire(done: (Region, Double, Double) -> Unit) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val l = AcquireListener(lm, this, done)
        try {
            // Network is preferred. GPS is used whenever network is off, even if GPS is off too,
            // and then no fix may arrive.
            val p = if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationManager.NETWORK_PROVIDER
            } else {
                LocationManager.GPS_PROVIDER
            }
            // Fixes are delivered on the main looper, so done runs on the UI thread. Without
            // location permission the SecurityException is swallowed and done is never called.
            @Suppress("DEPRECATION")
            lm.requestSingleUpdate(p, l, mainLooper)
        } catch (e: SecurityException) {}
    }

    @Composable
    private fun StrongMotionMonitor() {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = false
                    settings.loadWithOverviewMode = false
                    settings.setSupportZoom(true)
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    // The page cannot read local files or content providers.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    webViewClient = MotionWebViewClient()
                    loadUrl("https://www.k01s.bosai.go.jp/seis/")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(430.dp)
        )
    }
}
