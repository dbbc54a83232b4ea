package org.mellaza.bousai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Hosts the single App composable, which keeps all screen state and restores it from the private
 * "bousai" preferences.
 */
class MainActivity : ComponentActivity() {

    /**
     * Builds the whole screen and writes each setting back to prefs as soon as it changes.
     */
    @Composable
    fun App() {
        val prefs = getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // The fallback to "ja" covers a null return from getString even though a default is
        // passed.
        var lang by remember { mutableStateOf(prefs.getString("lang", "ja") ?: "ja") }
        // 現在の言語で文言を引く
        fun t(key: String): String = translate(lang, key)
        var all by remember { mutableStateOf(listOf<Region>()) }
        var current by remember { mutableStateOf(loadRegion(prefs.getString("current", null))) }
        var saved by remember { mutableStateOf(loadRegion(prefs.getString("saved", null))) }
        // Coordinates are stored as strings. A missing or malformed value becomes null instead of
        // throwing.
        var gpsLat by remember { mutableStateOf<Double?>(prefs.getString("gps_lat", null)?.toDoubleOrNull()) }
        var gpsLon by remember { mutableStateOf<Double?>(prefs.getString("gps_lon", null)?.toDoubleOrNull()) }
        var ce by remember { mutableStateOf(listOf<Region>()) }
        var se by remember { mutableStateOf(listOf<Region>()) }
        // The first status text uses the language loaded at first composition; the lang effect
        // below keeps it current.
        var status by remember { mutableStateOf(t("loading")) }
        var munis by remember { mutableStateOf(listOf<Region>()) }
        var picker by remember { mutableStateOf<Region?>(null) }
        var shelterList by remember { mutableStateOf(listOf<Region>()) }
        var hazard by remember { mutableStateOf("earthquake") }
        var notifyOn by remember { mutableStateOf(prefs.getBoolean("notify", true)) }
        var soundOn by remember { mutableStateOf(prefs.getBoolean("sound_on", true)) }
        var soundUri by remember { mutableStateOf(prefs.getString("sound_uri", "app_v5") ?: "app_v5") }
        var soundName by remember { mutableStateOf(prefs.getString("sound_name", null)) }
        var voiceOn by remember { mutableStateOf(prefs.getBoolean("voice_guidance", false)) }
        var voiceUri by remember { mutableStateOf(prefs.getString("voice_uri", "tts_default") ?: "tts_default") }
        var voiceName by remember { mutableStateOf(prefs.getString("voice_name", null)) }
        var previewVolume by remember { mutableFloatStateOf(prefs.getFloat("preview_volume", 0.3f)) }
        var previewing by remember { mutableStateOf<String?>(null) }
        var detail by remember { mutableStateOf<Event?>(null) }
        var earthquakeDetail by remember { mutableStateOf<EarthquakePush?>(null) }
        // 地震通知の最小震度。
        var minIntensity by remember { mutableIntStateOf(prefs.getInt("earthquake_min_intensity", 3)) }
        var showSources by remember { mutableStateOf(false) }
        var legalPage by remember { mutableStateOf<String?>(null) }
        val preview = remember { AudioPreviewController(this) }
        val lifecycleOwner = LocalLifecycleOwner.current

        // Applies the stored preview volume, 0.3 by default, to the controller once at start.
        LaunchedEffect(Unit) { preview.setVolume(previewVolume) }
        // 画面が破棄されたらプレビュー再生を止める。
        DisposableEffect(lifecycleOwner) {
            // Stops playback when the screen is disposed and passes the cleared state back through
            // previewing.
            onDispose { preview.stop { previewing = it } }
        }
        // Runs once when App enters composition, using the region restored from prefs. With no
        // saved region it only prompts the user to pick one.
        LaunchedEffect(Unit) {
            val region = current
            if (region == null) status = t("pick_region")
            else {
                try {
                    val payload = fetchPayload(region)
                    val built = buildEvents(payload, emptyList(), null, saved, language = lang)
                    // Events at level CLEAR are dropped and never reach the list.
                    all = built.filter { it.level != Level.CLEAR }
                    ce = constantEvents(region, emptyList())
                    se = shelterEvents(region)
                    status = ""
                    // Opens the dialog for a pending event id, if any. If no loaded event has that
                    // id, detail stays null.
                    detail = pendingDetail?.let { id -> all.firstOrNull { it.id == id } }
                } catch (e: Exception) { status = t("load_error") }
            }
        }

        // 通知タップで起動された場合、通知の内容をダイアログ表示
        val pushIntent = getPushIntent()
        LaunchedEffect(pushIntent) {
            val notif = EarthquakePush.from(getPushIntent())
            if (notif != null) earthquakeDetail = notif
            // The "push_kind" extra is removed after reading, so the same intent does not show the
            // earthquake dialog again when this effect reruns.
            getPushIntent()?.removeExtra("push_kind")
        }

        // 言語切替時に言語設定を保存し、処理状態メッセージもアクティブ言語へ即時更新する。
        LaunchedEffect(lang) {
            prefs.edit().putString("lang", lang).apply()
            // status holds already translated text, so it is compared against both languages'
            // strings. Only the loading and load-error messages are re-translated; other status
            // text keeps the old language until it is next set.
            if (status == translate("ja", "loading") || status == translate("en", "loading")) {
                status = t("loading")
            } else if (status == translate("ja", "load_error") || status == translate("en", "load_error")) {
                status = t("load_error")
            }
        }

        val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            val fine = r[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarse = r[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Either permission is enough. The fine flag tells the resolver whether precise
            // location was granted.
            if (fine || coarse) resolveCurrentLocation(this@MainActivity, fine, prefs,
                onStart = { status = t("finding_location") },
                onResult = { lat, lon ->
                    gpsLat = lat; gpsLon = lon
                    current = null
                    // 現在地の取得後にイベントを再読込する
                    status = t("loading")
                    saved = loadRegion(prefs.getString("saved", null))
                    lifecycleScope.launch {
                        try {
                            // With no region, the payload is fetched with null, and the constant
                            // and shelter lists are emptied because both are built from a region.
                            val payload = fetchPayload(null)
                            val events = buildEvents(payload, emptyList(), lat, saved, language = lang)
                            all = events.filter { it.level != Level.CLEAR }
                            ce = emptyList()
                            se = emptyList()
                            status = ""
                            detail = pendingDetail?.let { id -> all.firstOrNull { it.id == id } }
                        } catch (_: Exception) { status = t("load_error") }
                    }
                },
                onDenied = { status = t("gps_denied") })
        }

        // 通知権限リクエスター。結果を notify 設定に反映する。
        val notifyPerm = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            notifyOn = granted
            // A refusal also turns the notify setting off and saves it. With notify off, the
            // startup check stops asking on later launches.
            prefs.edit().putBoolean("notify", granted).apply()
        }
        // 通知がオンで通知権限が未許可なら、起動時に権限を求める。
        LaunchedEffect(Unit) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Earlier
            // versions need no request, so the prompt is skipped there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notifyOn
                && ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // 通知音の選択結果を受け取り、設定へ保存する。
        val soundPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            AudioPicker.onResult(
                this@MainActivity, prefs, result,
                setUri = { soundUri = it },
                setName = { soundName = it }
            )
        }
        // 通知音ファイルの選択（SAF）。
        val soundFilePicker = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
        ) { uri ->
            AudioPicker.onFileResult(
                ctx = this@MainActivity,
                prefs = prefs,
                uri = uri,
                setUri = { soundUri = it },
                setName = { soundName = it },
                isMp3 = { soundUri.endsWith(".mp3") || soundName?.endsWith(".mp3") == true }
            )
        }

        // 音声ガイダンス用の音声ファイル選択。soundFilePicker と同一処理。
        val voiceFilePicker = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
        ) { uri ->
            AudioPicker.onFileResult(
                ctx = this@MainActivity,
                prefs = prefs,
                uri = uri,
                setUri = { voiceUri = it },
                setName = { voiceName = it },
                isMp3 = { voiceUri.endsWith(".mp3") || voiceName?.endsWith(".mp3") == true },
                naming = AudioPicker.FileNaming.VOICE
            )
        }

        Scaffold(
            topBar = { appTopBar(lang) { lang = it } },
        ) { padding ->
            AppContent(
                padding = padding,
                lang = lang,
                status = status,
                current = current,
                saved = saved,
                events = all,
                constantEvents = ce,
                shelterEvents = se,
                gpsLat = gpsLat,
                gpsLon = gpsLon,
                hazard = hazard,
                onHazardChange = { hazard = it },
                shelterList = shelterList,
                onShelterListChange = { shelterList = it },
                onOpenDetail = { detail = it },
                onOpenPicker = { picker = it },
                onRequestLocation = {
                    perms.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                },
                onManualLocation = { status = t("gps_manual_entry") },
                onClearSaved = {
                    prefs.edit().remove("saved").apply()
                    saved = null
                },
                notifyOn = notifyOn,
                onNotifyChange = { enabled ->
                    notifyOn = enabled
                    prefs.edit().putBoolean("notify", enabled).apply()
                    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED) {
                        notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                minIntensity = minIntensity,
                onMinIntensityChange = {
                    minIntensity = it
                    prefs.edit().putInt("earthquake_min_intensity", it).apply()
                },
                soundOn = soundOn,
                onSoundOnChange = { on ->
                    soundOn = on
                    prefs.edit().putBoolean("sound_on", on).commit()
                },
                soundUri = soundUri,
                soundName = soundName,
                onPickSound = { soundPicker.launch(AudioPicker.buildPickerIntent(soundUri)) },
                onPickSoundFile = {
                    soundFilePicker.launch(arrayOf("audio/ogg", "audio/x-ogg", "application/ogg"))
                },
                voiceOn = voiceOn,
                onVoiceOnChange = { on -> voiceOn = on; prefs.edit().putBoolean("voice_guidance", on).commit() },
                voiceUri = voiceUri,
                voiceName = voiceName,
                onPickVoiceFile = { voiceFilePicker.launch(arrayOf("audio/*")) },
                previewVolume = previewVolume,
                onPreviewVolumeChange = { vol ->
                    previewVolume = vol
                    prefs.edit().putFloat("preview_volume", vol).apply()
                },
                previewing = previewing,
                onPreview = { uri ->
                    preview.play(uri, { previewing = it }) { msg ->
                        android.widget.Toast.makeText(
                            this@MainActivity, msg,
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                },
                onShowSources = { showSources = true },
                onOpenLegal = { legalPage = it }
            )
        }

        if (picker != null) {
            RegionPicker(
                ::t,
                munis,
                {
                    // Municipalities are loaded on demand by the picker. A failure sets the error
                    // status but leaves the picker open.
                    try {
                        munis = loadMunicipalities(this@MainActivity)
                    } catch (_: Exception) {
                        status = t("load_error")
                    }
                },
                { r ->
                    prefs.edit().putString("current", r.code).apply()
                    current = r
                    // Coordinates are cleared both in state and in prefs, so the next launch
                    // restores the picked region rather than the old GPS position.
                    gpsLat = null
                    gpsLon = null
                    prefs.edit().remove("gps_lat").remove("gps_lon").apply()
                    picker = null
                    status = t("loading")
                    lifecycleScope.launch {
                        try {
                            val payload = fetchPayload(r)
                            val built = buildEvents(payload, emptyList(), null, saved, language = lang)
                            all = built.filter { it.level != Level.CLEAR }
                            ce = constantEvents(r, emptyList())
                            se = shelterEvents(r)
                            status = ""
                            detail = pendingDetail?.let { id -> all.firstOrNull { it.id == id } }
                        } catch (_: Exception) { status = t("load_error") }
                    }
                },
                { picker = null }
            )
        }

        // Each dialog is shown while its state is non-null or true, and closing it by button or
        // outside tap resets that state.
        detail?.let { ev -> AlertDialog(onDismissRequest = { detail = null },
            confirmButton = { EventActionButton(this@MainActivity, ev, lang) },
            dismissButton = { TextButton(onClick = { detail = null }) { Text(t("close")) } },
            title = { EventTitle(ev, lang) }, text = { EventBody(ev, lang) }) }

        earthquakeDetail?.let { ev ->
            AlertDialog(onDismissRequest = { earthquakeDetail = null },
                confirmButton = { TextButton(onClick = { earthquakeDetail = null }) { Text(t("close")) } },
                dismissButton = { EarthquakeDialogAction(this@MainActivity) },
                title = { EarthquakeDialogTitle() },
                text = { EarthquakeDetailText(ev, this@MainActivity, lang) }
            )
        }

        if (showSources) {
            AlertDialog(onDismissRequest = { showSources = false },
                confirmButton = { TextButton(onClick = { showSources = false }) { Text(t("close")) } },
                title = { Text(t("sources")) },
                text = { sourcesDialog() }
            )
        }

        // legalDocument is looked up on every composition with the current lang, so the open page
        // follows a language switch.
        legalPage?.let { page ->
            val doc = legalDocument(page, lang)
            AlertDialog(onDismissRequest = { legalPage = null },
                confirmButton = { TextButton(onClick = { legalPage = null }) { Text(t("close")) } },
                title = { Text(doc.title) },
                text = { LegalDocumentText(doc, page, this@MainActivity) }
            )
        }
    }
}
