/*
 * Runs the app's single disaster-information screen as a Compose activity. App restores every
 * setting and region from the bousai SharedPreferences into remembered MutableState holders and
 * passes the holders themselves, not their values, to the composables and companion helpers, which
 * write them from callbacks and, through runOnUiThread, from background threads. A refresh fetches
 * the nationwide, current-area and saved-area events on a plain thread and publishes all three
 * lists at once on the UI thread. Settings changes are written back to the same preferences as
 * they happen, and notification-sound changes also rebuild the channel through NotificationWorker.
 * Notification launches reach the UI two ways: the pushIntent state, which feeds the earthquake
 * dialog, and the event_id extra, which publishRefresh resolves after a successful refresh.
 */
package org.mellaza.bousai

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * The single activity that hosts the Compose UI. Its private methods open URLs, settings screens
 * and location requests, and its companion object holds static helpers that touch state only
 * through the holders and activity passed to them.
 */
class MainActivity : ComponentActivity() {
    // Push 通知で開かれた intent を保持（Compose の再コンポーズでクリアされないように State）。
    private var pushIntent by mutableStateOf<Intent?>(null)

    /**
     * Order matters here. pushIntent is set before setContent, so the first composition's
     * LaunchedEffect(pushIntent) already sees a launch intent. The channel is built from the
     * stored sound_on and sound_uri, with the same defaults (true, app_v5) that App reads, so the
     * channel and the settings screen start from the same values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // コールドスタート時は onCreate の intent を取り込む
        pushIntent = intent
        // 地震チェックを有効化
        NotificationWorker.schedule(this)
        // Firebase Cloud Messaging を同期
        FirebasePushManager.sync(this)
        // 通知チャンネルを保存された音設定で作成
        val p = getSharedPreferences("bousai", Context.MODE_PRIVATE)
        NotificationWorker.ensureChannel(this, p.getBoolean("sound_on", true), p.getString("sound_uri", "app_v5"))
        setContent {
            // Only the primary colour is overridden on the light scheme; every other colour role
            // keeps the Material 3 default.
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Color(0xFF075985),
                )
            ) { App() }
        }
    }

    /**
     * Both assignments are needed. publishRefresh reads event_id from activity.intent, so that
     * must hold the newest intent. The earthquake effect in App is keyed on pushIntent and reruns
     * only when that State changes.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // setIntent で intent を更新しつつ、再コンポーズトリガーの pushIntent を更新
        intent = newIntent
        pushIntent = newIntent
    }

    /**
     * Hands any URL to the system with ACTION_VIEW. It is used for official event pages, shelter
     * routes, the earthquake page and the reference link.
     */
    private fun open(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Opens the strong-motion page in an external app. It is the same page that the embedded
     * WebView in StrongMotionMonitor loads.
     */
    private fun openStrongMotionMonitor() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.k01s.bosai.go.jp/seis/")))
    }

    /**
     * Root composable. Each value is a remembered MutableState seeded once from preferences, so
     * later preference edits are only picked up when App is composed afresh. The holders are
     * passed down instead of their values, so callbacks and background threads can write them
     * directly.
     */
    @Composable
    fun App() {
        // This is the same private preferences file that onCreate reads, and every setting below
        // is read from and written back to it.
        val prefs = getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // A stored null falls back to ja. The code must be a key of ui, soundUi and the other
        // language tables, because their lookups use !! and would throw otherwise.
        val langDelegate = remember { mutableStateOf(prefs.getString("lang", "ja") ?: "ja") }
        val lang by langDelegate
        // 現在の言語で文言を引く
        fun t(key: String): String = translate(lang, key)
        // Nationwide events from the last successful refresh. The list is empty until the first
        // refresh succeeds.
        val allDelegate = remember { mutableStateOf(listOf<Event>()) }
        // The current and saved regions are restored from their stored JSON. A missing or
        // unparsable value gives null through loadRegion, which App treats as no region.
        val currentDelegate = remember { mutableStateOf(loadRegion(prefs.getString("current", null))) }
        val current by currentDelegate
        val savedDelegate = remember { mutableStateOf(loadRegion(prefs.getString("saved", null))) }
        // Coordinates are stored as strings. A missing or non-numeric value becomes null, and
        // shelter search then refuses to run.
        val gpsLatDelegate = remember { mutableStateOf<Double?>(prefs.getString("gps_lat", null)?.toDoubleOrNull()) }
        val gpsLonDelegate = remember { mutableStateOf<Double?>(prefs.getString("gps_lon", null)?.toDoubleOrNull()) }
        val ceDelegate = remember { mutableStateOf(listOf<Event>()) }
        val ce by ceDelegate
        val seDelegate = remember { mutableStateOf(listOf<Event>()) }
        // Starts as the loading text in the stored language. It holds translated text, not a key,
        // which is why the language effect has to compare it against every language.
        val statusDelegate = remember { mutableStateOf(t("loading")) }
        var status by statusDelegate
        val munisDelegate = remember { mutableStateOf(listOf<Region>()) }
        // Names the slot the open picker fills, either current or saved. Null means the picker is
        // hidden.
        val pickerDelegate = remember { mutableStateOf<String?>(null) }
        var picker by pickerDelegate
        val shelterListDelegate = remember { mutableStateOf(listOf<Shelter>()) }
        // The selected hazard id for shelter search. It must be one of hazardIds, and it is reset
        // to earthquake whenever App is composed afresh because it is not stored.
        val hazardDelegate = remember { mutableStateOf("earthquake") }
        val notifyOnDelegate = remember { mutableStateOf(prefs.getBoolean("notify", true)) }
        var notifyOn by notifyOnDelegate
        val soundOnDelegate = remember { mutableStateOf(prefs.getBoolean("sound_on", true)) }
        val soundOn by soundOnDelegate
        // sound_uri holds either the built-in value or a URI string from the ringtone or document
        // picker. sound_name is its display label and stays null for the default.
        val soundUriDelegate = remember { mutableStateOf(prefs.getString("sound_uri", "app_v5") ?: "app_v5") }
        val soundUri by soundUriDelegate
        val soundNameDelegate = remember { mutableStateOf(prefs.getString("sound_name", null)) }
        val soundName by soundNameDelegate
        val voiceOnDelegate = remember { mutableStateOf(prefs.getBoolean("voice_guidance", false)) }
        val voiceOn by voiceOnDelegate
        // The voice counterpart of sound_uri. tts_default stands for the built-in voice, and any
        // other value is a picked document URI.
        val voiceUriDelegate = remember { mutableStateOf(prefs.getString("voice_uri", "tts_default") ?: "tts_default") }
        val voiceUri by voiceUriDelegate
        val voiceNameDelegate = remember { mutableStateOf(prefs.getString("voice_name", null)) }
        val voiceName by voiceNameDelegate
        // The preview volume lies in 0..1 and defaults to 0.3. It is applied only to previews
        // through the controller, never to the notification channel.
        val previewVolumeDelegate = remember { mutableFloatStateOf(prefs.getFloat("preview_volume", 0.3f)) }
        val previewVolume by previewVolumeDelegate
        // Names which preview is playing: sound, voice or null. Both preview buttons read it to
        // choose between the Preview and Stop labels.
        val previewingDelegate = remember { mutableStateOf<String?>(null) }
        // The event shown in the detail dialog. Row taps set it, and so does a pending event_id
        // after a refresh.
        val detailDelegate = remember { mutableStateOf<Event?>(null) }
        var detail by detailDelegate
        // The earthquake data shown in the notification dialog. Only the pushIntent effect sets
        // it.
        val earthquakeDetailDelegate = remember { mutableStateOf<EarthquakePush?>(null) }
        var earthquakeDetail by earthquakeDetailDelegate
        // 地震通知の最小震度。
        val minIntensityDelegate = remember { mutableIntStateOf(prefs.getInt("earthquake_min_intensity", EarthquakeAlertPolicy.DEFAULT_MIN_INTENSITY)) }
        val showSourcesDelegate = remember { mutableStateOf(false) }
        var showSources by showSourcesDelegate
        val legalPageDelegate = remember { mutableStateOf<String?>(null) }
        var legalPage by legalPageDelegate
        // One controller per composition of App, shared by every preview callback.
        // disposeEffectFor stops it when App leaves the composition.
        val preview = remember { AudioPreviewController(this) }
        val lifecycleOwner = LocalLifecycleOwner.current

        // Applies the stored volume to the controller once at start. Later changes go through
        // onVolumeChange, which updates the controller itself.
        LaunchedEffect(Unit) { preview.setVolume(previewVolume) }
        // 画面が破棄されたらプレビュー再生を止める。
        DisposableEffect(lifecycleOwner) {
            // Stops playback when the app stops or the screen is disposed, and clears previewing.
            disposeEffectFor(lifecycleOwner, preview, previewingDelegate, this)
        }
        // Runs once when App enters composition, using the regions restored from prefs. With no
        // stored region it only prompts the user to pick one.
        LaunchedEffect(Unit) {
            // A saved region alone is enough to trigger a refresh. With neither region stored, no
            // request is made at all, so the nationwide list also stays empty until a region is
            // chosen.
            if (current == null && savedDelegate.value == null) status = t("area")
            // refresh also opens the dialog for a pending event id, if any.
            else refresh(langDelegate, statusDelegate, this@MainActivity, currentDelegate, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate)
        }

        // 通知タップで起動された場合、通知の内容をダイアログ表示
        val pushIntent = this.pushIntent
        // Keyed on the State value, so it runs at first composition and again each time
        // onNewIntent assigns a new intent. When consume yields no event, earthquakeDetail keeps
        // its current value.
        LaunchedEffect(pushIntent) {
            // consume removes the marker extras after reading, so the same intent does not show the
            // earthquake dialog again when this effect reruns.
            val notif = EarthquakeMonitorRoute.consume(pushIntent)?.event
            if (notif != null) earthquakeDetail = notif
        }

        // 言語切替時に言語設定を保存し、処理状態メッセージもアクティブ言語へ即時更新する。
        LaunchedEffect(lang) {
            // This also runs at start and rewrites the same stored code. Example: status is 取得中…
            // and the user picks en; the loading test matches the ja text, so status becomes
            // Loading….
            prefs.edit().putString("lang", lang).apply()
            // status holds already translated text, so it is compared against every language's
            // strings. Only the loading and failure messages are re-translated; other status
            // text keeps the old language until it is next set.
            if (ui.keys.any { status == translate(it, "loading") }) {
                status = t("loading")
            } else if (ui.keys.any { status == translate(it, "failure") }) {
                status = t("failure")
            }
        }

        val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            // Either permission is enough: one fix is taken, reverse-geocoded and refreshed.
            onPermissionsResult(this@MainActivity, prefs, currentDelegate, gpsLatDelegate, gpsLonDelegate, langDelegate, statusDelegate, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate, r)
        }

        // 通知権限リクエスター。結果を notify 設定に反映する。
        val notifyPerm = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            notifyOn = granted
            // The result overrides the switch. A denial turns notify off and stores false, both
            // for the startup request and for a request launched by the toggle.
            prefs.edit().putBoolean("notify", granted).apply()
        }
        // 通知がオンで通知権限が未許可なら、起動時に権限を求める。
        LaunchedEffect(Unit) {
            // Only Android 13 and later ask at runtime. On older versions notify simply keeps its
            // stored value.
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
            onRingtonePicked(this@MainActivity, prefs, soundUriDelegate, soundNameDelegate, result)
        }
        // 通知音ファイルの選択（SAF）。
        val soundFilePicker = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
        ) { uri ->
            onSoundDocumentPicked(this@MainActivity, prefs, soundUriDelegate, soundNameDelegate, uri)
        }

        // 音声ガイダンス用の音声ファイル選択。soundFilePicker と同一処理。
        val voiceFilePicker = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
        ) { uri ->
            onVoiceDocumentPicked(this@MainActivity, prefs, voiceUriDelegate, voiceNameDelegate, uri)
        }

        // Scaffold's padding is passed to AppContent so that the scrolling column starts below the
        // top bar.
        Scaffold(
            topBar = { appBarContent(langDelegate) },
        ) { padding ->
            AppContent(
                padding = padding,
                lang = langDelegate,
                status = statusDelegate,
                current = current,
                saved = savedDelegate,
                events = allDelegate,
                currentEvents = ce,
                savedEvents = seDelegate,
                gpsLat = gpsLatDelegate,
                gpsLon = gpsLonDelegate,
                hazard = hazardDelegate,
                shelterList = shelterListDelegate,
                detail = detailDelegate,
                picker = pickerDelegate,
                perms = perms,
                prefs = prefs,
                notifyOn = notifyOn,
                onNotifyChange = { enabled -> onNotifyToggle(this@MainActivity, notifyPerm, prefs, notifyOnDelegate, enabled) },
                minIntensity = minIntensityDelegate,
                soundOn = soundOn,
                onSoundOnChange = { on -> onSoundToggle(prefs, this@MainActivity, soundOnDelegate, soundUriDelegate, on) },
                soundUri = soundUri,
                soundName = soundName,
                onPickSound = { launchRingtonePicker(soundPicker, soundUriDelegate) },
                onPickSoundFile = { launchSoundFilePicker(soundFilePicker) },
                onPreviewSound = { previewSound(preview, previewingDelegate, soundUriDelegate, this@MainActivity) },
                onResetSound = { resetSound(preview, this@MainActivity, prefs, previewingDelegate, soundUriDelegate, soundNameDelegate) },
                voiceOn = voiceOn,
                onVoiceOnChange = { on -> onVoiceToggle(prefs, voiceOnDelegate, on) },
                voiceUri = voiceUri,
                voiceName = voiceName,
                onPickVoiceFile = { launchVoiceFilePicker(voiceFilePicker) },
                onPreviewVoice = { previewVoice(preview, previewingDelegate, voiceUriDelegate, langDelegate, this@MainActivity) },
                onResetVoice = { resetVoice(preview, prefs, previewingDelegate, voiceUriDelegate, voiceNameDelegate) },
                previewVolume = previewVolume,
                onPreviewVolumeChange = { vol -> onVolumeChange(preview, prefs, previewVolumeDelegate, vol) },
                previewing = previewingDelegate,
                onOpenNotificationSettings = { openNotificationSettings(preview, previewingDelegate) },
                onShowSources = { showSources = true },
                legalPage = legalPageDelegate
            )
        }

        // The picker is composed only while a target slot is set. The close lambda and
        // onRegionPicked both clear the slot, which removes the dialog.
        if (picker != null) {
            RegionPicker(
                ::t,
                munisDelegate.value,
                // Municipalities are loaded on demand by the picker. A failure sets the failure
                // status but leaves the picker open.
                { loadMunicipalities(munisDelegate, langDelegate, statusDelegate) },
                // Stores the region for "current" (clearing the GPS fix) or "saved", then refreshes.
                { r -> onRegionPicked(prefs, pickerDelegate, currentDelegate, gpsLatDelegate, gpsLonDelegate, savedDelegate, langDelegate, statusDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate, r) },
                { picker = null }
            )
        }

        // The detail dialog for an event: the confirm slot opens the official page and the dismiss
        // slot closes it. Clearing detail here does not bring it back on later refreshes, because
        // publishRefresh has already removed the event_id.
        detail?.let { ev -> AlertDialog(onDismissRequest = { detail = null },
            confirmButton = { eventLink(ev, langDelegate) },
            dismissButton = { TextButton(onClick = { detail = null }) { Text(t("close")) } },
            title = { eventTitleText(ev, langDelegate) }, text = { EventDetailBody(ev, langDelegate) }) }

        // The dialog for a notification-launched earthquake, with labels fixed in Japanese. It
        // stays open across refreshes until the user closes it.
        earthquakeDetail?.let { ev ->
            AlertDialog(onDismissRequest = { earthquakeDetail = null },
                confirmButton = { TextButton(onClick = { earthquakeDetail = null }) { Text(t("close")) } },
                dismissButton = { StrongMotionButton() },
                title = { EarthquakeDialogTitle() },
                text = { EarthquakeDetail(ev, langDelegate) }
            )
        }

        // The sources dialog, opened from the footer's last button. It reuses LegalContent with
        // the sources document in the current language.
        if (showSources) {
            AlertDialog(onDismissRequest = { showSources = false },
                confirmButton = { TextButton(onClick = { showSources = false }) { Text(t("close")) } },
                title = { Text(t("sources")) },
                text = { LegalContent(legalDocument("sources", lang), "sources") }
            )
        }

        // The document is rebuilt from lang on every recomposition, so switching the language
        // while the dialog is open updates its text.
        legalPage?.let { page ->
            val doc = legalDocument(page, lang)
            AlertDialog(onDismissRequest = { legalPage = null },
                confirmButton = { TextButton(onClick = { legalPage = null }) { Text(t("close")) } },
                title = { Text(doc.title) },
                text = { LegalContent(doc, page) }
            )
        }
    }

    /**
     * The main screen below the top bar: notices, the area cards, the nationwide list, shelter
     * search, the strong-motion monitor, references, settings and the legal pages, in one
     * scrollable column built from the section composables of this class.
     */
    @Composable
    private fun AppContent(
        padding: PaddingValues,
        lang: MutableState<String>,
        status: MutableState<String>,
        current: Region?,
        saved: MutableState<Region?>,
        events: MutableState<List<Event>>,
        currentEvents: List<Event>,
        savedEvents: MutableState<List<Event>>,
        gpsLat: MutableState<Double?>,
        gpsLon: MutableState<Double?>,
        hazard: MutableState<String>,
        shelterList: MutableState<List<Shelter>>,
        detail: MutableState<Event?>,
        picker: MutableState<String?>,
        perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        prefs: SharedPreferences,
        notifyOn: Boolean,
        onNotifyChange: (Boolean) -> Unit,
        minIntensity: MutableIntState,
        soundOn: Boolean,
        onSoundOnChange: (Boolean) -> Unit,
        soundUri: String,
        soundName: String?,
        onPickSound: () -> Unit,
        onPickSoundFile: () -> Unit,
        onPreviewSound: () -> Unit,
        onResetSound: () -> Unit,
        voiceOn: Boolean,
        onVoiceOnChange: (Boolean) -> Unit,
        voiceUri: String,
        voiceName: String?,
        onPickVoiceFile: () -> Unit,
        onPreviewVoice: () -> Unit,
        onResetVoice: () -> Unit,
        previewVolume: Float,
        onPreviewVolumeChange: (Float) -> Unit,
        previewing: MutableState<String?>,
        onOpenNotificationSettings: () -> Unit,
        onShowSources: () -> Unit,
        legalPage: MutableState<String?>,
    ) {
        // langCode is read once per composition and used to index the static tables. The lambda t
        // reads the delegate at call time instead.
        val langCode = readLang(lang)
        val t = { k: String -> translate(lang, k) }
        // Throws if the code is not a key of soundUi. The fifteen labels are then used by position
        // in the settings below.
        val soundLabels = soundUi[langCode]!!
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(t("sub"), style = MaterialTheme.typography.titleMedium)
            // The status line appears only when the text is non-blank. publishRefresh and a
            // successful shelter search clear it to an empty string.
            if (readStatus(status).isNotBlank()) Text(readStatus(status))
            // The safety notice uses the sixth label of legalLabels as its heading and draws its
            // text in the error colour.
            Section(legalLabels(langCode)[5]) { Text(safetyNotice[langCode]!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The current-area card holds the location request and the manual picker button. Its
            // event rows open the detail dialog.
            RegionCard(t("current"), current, currentEvents, langCode, t, { writeDetail(detail, it) }) { Column { permissionRow(lang, perms, picker) } }
            // The saved-area card shows the saved region's events together with its save, change
            // and delete buttons.
            RegionCard(t("saved"), readSaved(saved), readSe(savedEvents), langCode, t, { writeDetail(detail, it) }) { SavedAreaButtons(prefs, picker, saved, lang, savedEvents) }
            // The nationwide list shows the status text while it is loading or has failed, then up
            // to MAX_MAIN_ITEMS rows.
            Section(t("nation")) { eventList(events, status, lang, detail) }
            // Hazard chips and shelter search; the results are kept in shelterList across
            // recompositions.
            Section(t("shelters")) { HazardChipsAndSearch(lang, hazard, gpsLat, gpsLon, status, shelterList) }
            // The section title is fixed in Japanese, like the earthquake dialog's labels.
            Section("強震モニタ") { strongMotionSection() }
            // The first referenceUi entry is the heading, and warningSection uses the remaining
            // entries.
            Section(referenceUi[langCode]!![0]) { warningSection(this@MainActivity, referenceUi[langCode]!!) }
            Section(t("settings")) {
                // The switch shows notifyOn. Turning it on can first launch the permission request
                // instead of storing anything (see onNotifyToggle).
                Row(verticalAlignment = Alignment.CenterVertically) { Text(t("notify"), Modifier.weight(1f)); Switch(notifyOn, onNotifyChange) }
                Text("全国地震プッシュ通知", style = MaterialTheme.typography.titleMedium)
                // The intensity menu's open flag is local to this section and is not stored.
                val intensityMenu = remember { mutableStateOf(false) }
                Box {
                    OutlinedButton({ openIntensityMenu(intensityMenu) }) { IntensityButtonLabel(minIntensity) }
                    DropdownMenu(readIntensityMenu(intensityMenu), { closeIntensityMenu(intensityMenu) }) { intensityMenuItems(this@MainActivity, minIntensity, intensityMenu) }
                }
                // Shows whether FirebasePushManager reports a configuration. The text itself is
                // fixed Japanese.
                Text(if (FirebasePushManager.configured(this@MainActivity)) "FCM接続設定済み" else "Firebase設定待ち（google-services.jsonをappへ配置）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) { Text(soundLabels[0], Modifier.weight(1f)); Switch(soundOn, onSoundOnChange) }
                // The default value shows label 5. Any other value shows label 13 followed by the
                // stored name, or by the raw URI when no name was saved.
                Text(if (soundUri == NotificationWorker.APP_SOUND) soundLabels[5] else "${soundLabels[13]}（${soundName ?: soundUri}）", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onPickSound) { SoundButtonLabel(soundLabels) }; OutlinedButton(onPickSoundFile) { SoundFileButtonLabel(soundLabels) } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onPreviewSound) { SoundPreviewLabel(soundLabels, previewing) }; TextButton(onResetSound) { SoundResetLabel(soundLabels) } }
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) { Text(soundLabels[6], Modifier.weight(1f)); Switch(voiceOn, onVoiceOnChange) }
                // Same pattern for voice: the default shows label 7, and a picked file shows label
                // 14 with its name or URI.
                Text(if (voiceUri == NotificationWorker.DEFAULT_VOICE) soundLabels[7] else "${soundLabels[14]}（${voiceName ?: voiceUri}）", style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onPickVoiceFile) { VoiceFileButtonLabel(soundLabels) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onPreviewVoice) { previewButtonLabel(soundLabels, previewing) }; TextButton(onResetVoice) { resetButtonLabel(soundLabels) } }
                HorizontalDivider()
                // Example: 0.3f shows 30%. toInt truncates, so 0.289 shows 28%.
                Text("${soundLabels[10]}　${(previewVolume * 100).toInt()}%")
                // Each drag step calls onPreviewVolumeChange, which stores the value and applies
                // it immediately.
                Slider(previewVolume, onPreviewVolumeChange, valueRange = 0f..1f)
                Text(soundLabels[11], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onOpenNotificationSettings) { notificationLabel(soundLabels) }
            }
            Column {
                // Terms, disclaimer, privacy and sources are the first four labels; contact is the fifth.
                legalLabels(langCode).take(4).forEachIndexed { i, label -> TextButton({ selectLegalPage(i, legalPage) }) { legalItemLabel(label) } }
                // Contact opens the contact legal page rather than a mail app; LegalContent adds
                // the mail button for that page only.
                TextButton({ selectContact(legalPage) }) { contactLabel(lang) }
                // The last button opens the separate sources dialog through showSources, not
                // through legalPage.
                TextButton(onShowSources) { sourcesLabel(lang) }
            }
        }
    }

    /** The earthquake dialog's title, fixed in Japanese like the dialog's other labels. */
    @Composable
    private fun EarthquakeDialogTitle() {
        Text("地震情報")
    }

    /**
     * Static helpers that act only through the State holders and the activity passed to them, so
     * background threads can reach the UI state without capturing App's locals.
     */
    internal companion object {
        /**
         * The cap on rows in the nationwide list. The region cards show all of their events.
         */
        private const val MAX_MAIN_ITEMS = 30
        /**
         * The read and write pairs below only get or set the State values and add no logic.
         * Callers on background threads post to the UI thread with runOnUiThread before they call
         * a writer.
         */
        internal fun readLang(langDelegate: MutableState<String>): String = langDelegate.value
        private fun writeLang(langDelegate: MutableState<String>, s: String) { langDelegate.value = s }
        /**
         * Precondition: the language is a key of ui and k is one of keys. An unknown key gives
         * indexOf -1, and the list access throws. Example: language en with key search finds index
         * 14 and returns Search.
         */
        internal fun translate(langDelegate: MutableState<String>, k: String) = ui[readLang(langDelegate)]!![keys.indexOf(k)]
        /** The same lookup for a plain language code, with the same preconditions. */
        internal fun translate(lang: String, k: String) = ui[lang]!![keys.indexOf(k)]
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
        private fun readPicker(pickerDelegate: MutableState<String?>): String? = pickerDelegate.value
        private fun writePicker(pickerDelegate: MutableState<String?>, s: String?) { pickerDelegate.value = s }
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
        private fun readSoundName(soundNameDelegate: MutableState<String?>): String? = soundNameDelegate.value
        private fun writeSoundName(soundNameDelegate: MutableState<String?>, s: String?) { soundNameDelegate.value = s }
        private fun readVoiceOn(voiceOnDelegate: MutableState<Boolean>): Boolean = voiceOnDelegate.value
        private fun writeVoiceOn(voiceOnDelegate: MutableState<Boolean>, v: Boolean) { voiceOnDelegate.value = v }
        private fun readVoiceUri(voiceUriDelegate: MutableState<String>): String = voiceUriDelegate.value
        private fun writeVoiceUri(voiceUriDelegate: MutableState<String>, s: String) { voiceUriDelegate.value = s }
        private fun readAll(allDelegate: MutableState<List<Event>>): List<Event> = allDelegate.value
        private fun readVoiceName(voiceNameDelegate: MutableState<String?>): String? = voiceNameDelegate.value
        private fun writeVoiceName(voiceNameDelegate: MutableState<String?>, s: String?) { voiceNameDelegate.value = s }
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
        private fun readLegalPage(legalPageDelegate: MutableState<String?>): String? = legalPageDelegate.value
        private fun writeLegalPage(legalPageDelegate: MutableState<String?>, s: String?) { legalPageDelegate.value = s }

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
            // The observer forwards every lifecycle event, but only ON_STOP has any effect, in
            // onLifecycleEvent.
            val observer = LifecycleEventObserver { owner, event -> onLifecycleEvent(preview, previewing, owner, event) }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose keeps the lifecycle from holding on to this
            // composition's controller and state.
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
            // ON_STOP also fires when the activity leaves the foreground, for example for the
            // notification settings screen, so the preview is stopped and both buttons go back to
            // Preview.
            if (event == Lifecycle.Event.ON_STOP) {
                preview.stop()
                writePreviewing(previewing, null)
            }
        }

        /**
         * The entry point for every reload. Status is set to loading synchronously on the caller's
         * thread, so callers must be on the UI thread. Then a new plain thread does the network
         * work. Overlapping calls each start their own thread, and whichever publishes last
         * overwrites the lists.
         */
        fun refresh(langDelegate: MutableState<String>, statusDelegate: MutableState<String>, activity: MainActivity, currentDelegate: MutableState<Region?>, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>) {
            writeStatus(statusDelegate, translate(langDelegate, "loading"))
            thread {
                refreshInBackground(activity, currentDelegate, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate, statusDelegate, langDelegate)
            }
        }

        /**
         * The three fetches run one after another on this thread. An exception from any of them
         * drops the lists fetched so far and keeps the ones already shown; only the status
         * changes. A null region skips its request and yields an empty list.
         */
        fun refreshInBackground(activity: MainActivity, currentDelegate: MutableState<Region?>, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, statusDelegate: MutableState<String>, langDelegate: MutableState<String>) {
            try {
                val nationwide = Api.events()
                val currentEvents = readCurrent(currentDelegate)?.let { Api.region(it) } ?: emptyList()
                val savedEvents = readSaved(savedDelegate)?.let { Api.region(it) } ?: emptyList()
                // All three lists are written together in one UI-thread runnable, so the screen
                // never mixes lists from different refreshes.
                activity.runOnUiThread {
                    publishRefresh(nationwide, currentEvents, savedEvents, activity, allDelegate, ceDelegate, seDelegate, detailDelegate, statusDelegate)
                }
            } catch (e: Exception) {
                activity.runOnUiThread { publishFailure(langDelegate, statusDelegate) }
            }
        }

        /**
         * Called on the UI thread with the fetched lists: the nationwide one, the current region's
         * and the saved region's.
         */
        fun publishRefresh(nationwide: List<Event>, currentEvents: List<Event>, savedEvents: List<Event>, activity: MainActivity, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, statusDelegate: MutableState<String>) {
            writeAll(allDelegate, nationwide); writeCe(ceDelegate, currentEvents); writeSe(seDelegate, savedEvents)
            // event_id is read from activity.intent, which onNewIntent keeps current. It is only
            // read after a successful refresh, so a pending id survives a failed one.
            val id = activity.intent.getStringExtra("event_id")
            if (id != null) {
                // Searches the nationwide, current and saved lists in turn, and the first match
                // wins. If no event has that id, the detail is set to null.
                writeDetail(detailDelegate, (nationwide + currentEvents + savedEvents).find { it.id == id })
                // Removing the extra makes the lookup happen once. Without it, every later refresh
                // would reopen the dialog.
                activity.intent.removeExtra("event_id")
            }
            // An empty status hides the status line and lets eventList show its none text when the
            // nationwide list is empty.
            writeStatus(statusDelegate, "")
        }

        /**
         * Only the status changes on failure, and it changes to the failure text in the current
         * language.
         */
        fun publishFailure(langDelegate: MutableState<String>, statusDelegate: MutableState<String>) {
            writeStatus(statusDelegate, translate(langDelegate, "failure"))
        }

        /**
         * Receives the permission map. A grant of either coarse or fine location is enough to
         * start acquire, whose callback stores the fix and refreshes.
         */
        fun onPermissionsResult(activity: MainActivity, prefs: android.content.SharedPreferences, currentDelegate: MutableState<Region?>, gpsLatDelegate: MutableState<Double?>, gpsLonDelegate: MutableState<Double?>, langDelegate: MutableState<String>, statusDelegate: MutableState<String>, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, results: Map<String, Boolean>) {
            if (results.values.any { it }) {
                activity.acquire { r, lat, lon ->
                    onLocationAcquired(prefs, currentDelegate, gpsLatDelegate, gpsLonDelegate, langDelegate, statusDelegate, activity, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate, r, lat, lon)
                }
            } else {
                // With both permissions denied, only the status changes. The manual picker remains
                // available.
                writeStatus(statusDelegate, translate(langDelegate, "denied"))
            }
        }

        /**
         * The region is stored as JSON and the coordinates as strings, matching how App reads them
         * back at start. Then every list is refreshed so the current card shows the new area.
         */
        fun onLocationAcquired(prefs: android.content.SharedPreferences, currentDelegate: MutableState<Region?>, gpsLatDelegate: MutableState<Double?>, gpsLonDelegate: MutableState<Double?>, langDelegate: MutableState<String>, statusDelegate: MutableState<String>, activity: MainActivity, savedDelegate: MutableState<Region?>, allDelegate: MutableState<List<Event>>, ceDelegate: MutableState<List<Event>>, seDelegate: MutableState<List<Event>>, detailDelegate: MutableState<Event?>, r: Region, lat: Double, lon: Double) {
            writeCurrent(currentDelegate, r); writeGpsLat(gpsLatDelegate, lat); writeGpsLon(gpsLonDelegate, lon)
            prefs.edit().putString("current", regionJson(r)).putString("gps_lat", lat.toString()).putString("gps_lon", lon.toString()).apply()
            refresh(langDelegate, statusDelegate, activity, currentDelegate, savedDelegate, allDelegate, ceDelegate, seDelegate, detailDelegate)
        }

        fun onNotifyToggled(prefs: android.content.SharedPreferences, notifyOnDelegate: MutableState<Boolean>, enabled: Boolean) {
            writeNotifyOn(notifyOnDelegate, enabled); prefs.edit().putBoolean("notify", enabled).apply()
        }

        /**
         * Only RESULT_OK with a URI extra changes anything; a cancelled picker leaves the setting
         * as it was. Any persisted grant held for the previous value is released before it is
         * overwritten, and the ringtone title becomes the display name.
         */
        fun onRingtonePicked(activity: MainActivity, prefs: android.content.SharedPreferences, soundUriDelegate: MutableState<String>, soundNameDelegate: MutableState<String?>, res: androidx.activity.result.ActivityResult) {
            if (res.resultCode == RESULT_OK) {
                // Android 13 added the typed getParcelableExtra. Older versions use the untyped
                // form, which is why the deprecation is suppressed.
                @Suppress("DEPRECATION")
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) res.data?.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri::class.java)
                          else res.data?.getParcelableExtra<android.net.Uri>(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                if (uri != null) {
                    releasePersisted(activity, readSoundUri(soundUriDelegate)); writeSoundUri(soundUriDelegate, uri.toString()); writeSoundName(soundNameDelegate, ringtoneName(activity, uri))
                    prefs.edit().putString("sound_uri", readSoundUri(soundUriDelegate)).putString("sound_name", readSoundName(soundNameDelegate)).apply()
                    NotificationWorker.ensureChannel(activity, true, readSoundUri(soundUriDelegate))
                }
            }
        }

        /**
         * OpenDocument gives null when the user cancels, and nothing changes then. persistUri
         * releases the old grant and takes a persistable read grant on the new document, so read
         * access lasts across restarts. The document's display name is stored beside the URI.
         */
        fun onSoundDocumentPicked(activity: MainActivity, prefs: android.content.SharedPreferences, soundUriDelegate: MutableState<String>, soundNameDelegate: MutableState<String?>, uri: android.net.Uri?) {
            if (uri != null) {
                persistUri(activity, uri, readSoundUri(soundUriDelegate)); writeSoundUri(soundUriDelegate, uri.toString()); writeSoundName(soundNameDelegate, documentName(activity, uri))
                prefs.edit().putString("sound_uri", readSoundUri(soundUriDelegate)).putString("sound_name", readSoundName(soundNameDelegate)).apply()
                NotificationWorker.ensureChannel(activity, true, readSoundUri(soundUriDelegate))
            }
        }

        /**
         * The voice counterpart of onSoundDocumentPicked. The notification channel is not rebuilt
         * here, and only voice_uri and voice_name are written.
         */
        fun onVoiceDocumentPicked(activity: MainActivity, prefs: android.content.SharedPreferences, voiceUriDelegate: MutableState<String>, voiceNameDelegate: MutableState<String?>, uri: android.net.Uri?) {
            if (uri != null) {
                persistUri(activity, uri, readVoiceUri(voiceUriDelegate)); writeVoiceUri(voiceUriDelegate, uri.toString()); writeVoiceName(voiceNameDelegate, documentName(activity, uri))
                prefs.edit().putString("voice_uri", readVoiceUri(voiceUriDelegate)).putString("voice_name", readVoiceName(voiceNameDelegate)).apply()
            }
        }

    }

    // Top app bar with the translated title and a menu to switch the language.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun appBarContent(langDelegate: MutableState<String>) {
        // The title is translated again on every language change. The action button shows the raw
        // language code, for example zh-TW.
        TopAppBar(
            title = {
                Text(translate(langDelegate, "title"))
            },
            actions = {
                var menuOpen by remember { mutableStateOf(false) }
                TextButton(onClick = { menuOpen = true }) {
                    Text(langDelegate.value)
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    // These five codes must match the keys of ui, soundUi, hazards, safetyNotice,
                    // referenceUi and the eventSummary map, since those lookups use !!. A choice
                    // writes the delegate, and App's language effect then stores it.
                    listOf(
                        "ja" to "日本語",
                        "en" to "English",
                        "zh-CN" to "简体中文",
                        "zh-TW" to "繁體中文",
                        "ko" to "한국어"
                    ).forEach { (code, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                langDelegate.value = code
                                menuOpen = false
                            }
                        )
                    }
                }
            }
        )
    }

    /**
     * Requests coarse and fine location together, and the result goes to onPermissionsResult. The
     * manual button sets picker to current, so a picked region replaces the current one and clears
     * the GPS fix.
     */
    @Composable
    private fun ColumnScope.permissionRow(lang: MutableState<String>, locationPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, picker: MutableState<String?>) { Text(translate(lang, "permission"), style = MaterialTheme.typography.bodySmall); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Button({ locationPermissions.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) }) { Text(translate(lang, "location")) }; OutlinedButton({ picker.value = "current" }) { Text(translate(lang, "manual")) } } }

    /**
     * Wraps the embedded monitor so that it can sit inside a Section column.
     */
    @Composable
    private fun ColumnScope.strongMotionSection() { StrongMotionMonitor() }

    /**
     * With no events, shows the status while it is non-blank (loading or failure) and the
     * noneNation text otherwise. With events, shows at most MAX_MAIN_ITEMS compact rows, each
     * opening the detail dialog.
     */
    @Composable
    private fun ColumnScope.eventList(all: MutableState<List<Event>>, status: MutableState<String>, lang: MutableState<String>, detail: MutableState<Event?>) {
        if (all.value.isEmpty()) Text(status.value.ifBlank { translate(lang, "noneNation") }) else all.value.take(MAX_MAIN_ITEMS).forEach { EventRow(it, lang.value, { k: String -> translate(lang, k) }, true) { detail.value = it } }
    }

    // The saved-region buttons row and the hazard selection section of the main screen.

    /** Save/change button for the saved region, and a delete button while one is saved. */
    @Composable
    private fun SavedAreaButtons(
        prefs: SharedPreferences,
        picker: MutableState<String?>,
        saved: MutableState<Region?>,
        lang: MutableState<String>,
        se: MutableState<List<Event>>,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { writePicker(picker, "saved") }) {
                Text(translate(lang, if (readSaved(saved) == null) "save" else "change"))
            }
            if (readSaved(saved) != null) {
                // Delete clears the region, its events and the stored key together, so a restart
                // does not restore them. No refresh is needed.
                OutlinedButton(onClick = {
                    writeSaved(saved, null)
                    writeSe(se, emptyList())
                    prefs.edit().remove("saved").apply()
                }) { Text(translate(lang, "delete")) }
            }
        }
    }

    /** Notice, hazard chips, search button and the found shelters. */
    @Composable
    private fun ColumnScope.HazardChipsAndSearch(
        lang: MutableState<String>,
        hazardState: MutableState<String>,
        gpsLat: MutableState<Double?>,
        gpsLon: MutableState<Double?>,
        status: MutableState<String>,
        shelterListState: MutableState<List<Shelter>>,
    ) {
        Text(translate(lang, "notice"), style = MaterialTheme.typography.bodySmall)
        Text(translate(lang, "selectHazard"))
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // One chip per id, in hazardIds order. A chip only changes the selection; the search
            // runs from the button.
            hazardIds.forEach { id ->
                FilterChip(selected = readHazard(hazardState) == id, onClick = { writeHazard(hazardState, id) },
                    label = { hazardOptionText(id, lang) })
            }
        }
        // The search uses only the GPS coordinates. A manual current region clears them in
        // onRegionPicked, so after a manual pick the search shows the denied message.
        Button(
            onClick = {
                searchShelters(gpsLat, gpsLon, lang, status, hazardState, shelterListState)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            searchButtonLabel(lang)
        }
        // The results stay until a later successful search replaces them. A failed search leaves
        // the old list and only sets the status.
        readShelterList(shelterListState).forEach { s ->
            Card { shelterCard(s, this@MainActivity, lang) }
        }
    }

    @Composable
    private fun hazardOptionText(v: String, lang: MutableState<String>) {
        Text(hazardName(readLang(lang), v), maxLines = 1)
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
        // Both coordinates are required. Without a fix, the denied text is shown and no request is
        // made.
        val lat = readGpsLat(gpsLat)
        val lon = readGpsLon(gpsLon)
        if (lat == null || lon == null) {
            status.value = translate(lang, "denied")
            return
        }
        status.value = translate(lang, "loading")
        // The request runs on a new thread with the hazard read at click time. The list and the
        // cleared status are written back through runOnUiThread.
        thread {
            try {
                val shelters = Api.shelters(lat, lon, readHazard(hazard))
                runOnUiThread { writeShelterList(shelterList, shelters); status.value = "" }
            } catch (e: Exception) { runOnUiThread { status.value = translate(lang, "failure") } }
        }
    }

    @Composable
    private fun ColumnScope.shelterList(
        shelterlist: MutableState<List<Shelter>>,
        lang: MutableState<String>,
        activity: MainActivity
    ) {
        val list = shelterlist.value
        LazyColumn(Modifier.weight(1f)) {
            items(list) { s ->
                ElevatedCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxSize()) {
                    shelterCard(s, activity, lang)
                }
            }
        }
    }

    /** One found site: name, place, distance and hazard, and the route button. */
    @Composable
    private fun ColumnScope.shelterCard(s: Shelter, activity: MainActivity, lang: MutableState<String>) {
        Column(Modifier.padding(12.dp)) {
            // Japanese shows the name alone, and other languages prefix it with the translated
            // official label.
            Text(
                if (readLang(lang) == "ja") s.name else translate(lang, "official") + ": " + s.name,
                style = MaterialTheme.typography.titleMedium
            )
            Text(s.prefecture + " " + s.municipality + " " + s.address)
            Text(
                translate(lang, "distance") + ": " + s.distance + " km · " +
                translate(lang, "type") + ": " + hazardName(readLang(lang), s.hazard)
            )
            // The route button opens the shelter's maps link through the activity's open.
            TextButton({ activity.open(s.maps) }) { Text(translate(lang, "maps")) }
        }
    }

    @Composable
    private fun searchButtonLabel(lang: MutableState<String>) {
        Text(translate(lang, "search"))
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
            searchButtonLabel(lang)
        }
    }

    @Composable
    private fun ColumnScope.warningSection(
        activity: MainActivity,
        refs: List<String>
    ) {
        // Only the typhoon reference is a link button; refs[2] to refs[4] are plain notes, so each
        // language's referenceUi list needs at least five entries.
        TextButton({ activity.open("https://www.metoc.navy.mil/jtwc/jtwc.html") }) { Text(refs[1]) }
        Text(refs[2], style = MaterialTheme.typography.bodySmall)
        Text(refs[3], style = MaterialTheme.typography.bodySmall)
        Text(refs[4], style = MaterialTheme.typography.bodySmall)
    }

    // On Android 13+ the setting is only stored once the notification permission has been granted.
    private fun onNotifyToggle(activity: MainActivity, notifyPermission: ManagedActivityResultLauncher<String, Boolean>, prefs: SharedPreferences, notifyOn: MutableState<Boolean>, v: Boolean) {
        // Turning the switch on without the Android 13+ permission only launches the request, and
        // notifyPerm's callback then stores the outcome. Every other case, including turning it
        // off, is stored at once.
        if (v && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS) else { writeNotifyOn(notifyOn,v); prefs.edit().putBoolean("notify",v).apply() }
    }
    private fun readIntensityMenu(intensityMenu: MutableState<Boolean>): Boolean = intensityMenu.value
    private fun setIntensityMenu(intensityMenu: MutableState<Boolean>, z: Boolean) { intensityMenu.value = z }
    private fun openIntensityMenu(intensityMenu: MutableState<Boolean>) = setIntensityMenu(intensityMenu,true)
    /**
     * The button label puts intensityLabel of the stored threshold inside a fixed Japanese phrase.
     */
    @Composable private fun RowScope.IntensityButtonLabel(minIntensity: MutableIntState) = Text("\u9707\u5ea6${intensityLabel(readMinIntensity(minIntensity))}\u4ee5\u4e0a")
    private fun closeIntensityMenu(intensityMenu: MutableState<Boolean>) = setIntensityMenu(intensityMenu,false)
    /**
     * Offers thresholds 1 through 9, each labelled by intensityLabel. A choice updates the State,
     * closes the menu and passes the value to FirebasePushManager.updateThreshold. remember keyed
     * on i and the activity keeps each click lambda stable across recompositions.
     */
    @Composable private fun ColumnScope.intensityMenuItems(activity: MainActivity, minIntensity: MutableIntState, intensityMenu: MutableState<Boolean>) { for(i in 1..9){ val onClick = remember(i,activity){{ writeMinIntensity(minIntensity,i); setIntensityMenu(intensityMenu,false); FirebasePushManager.updateThreshold(activity,i) }}; DropdownMenuItem(text={Text("\u9707\u5ea6${intensityLabel(i)}\u4ee5\u4e0a")},onClick=onClick) } }
    /**
     * Stores the switch and rebuilds the notification channel with the new flag and the current
     * URI, so the change applies to later notifications.
     */
    private fun onSoundToggle(prefs: SharedPreferences, activity: MainActivity, soundOn: MutableState<Boolean>, soundUri: MutableState<String>, v: Boolean) { writeSoundOn(soundOn,v); prefs.edit().putBoolean("sound_on",v).apply(); NotificationWorker.ensureChannel(activity,v,readSoundUri(soundUri)) }
    // "app_v5" is not a ringtone URI, so nothing is preselected for it.
    private fun launchRingtonePicker(soundPicker: ManagedActivityResultLauncher<Intent, *>, soundUri: MutableState<String>) { val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, readSoundUri(soundUri).takeUnless{it=="app_v5"}?.let(Uri::parse)); soundPicker.launch(i) }
    @Composable private fun RowScope.SoundButtonLabel(labels: List<String>) = Text(labels[1])
    /**
     * Limits the document picker to audio MIME types. The chosen URI goes to
     * onSoundDocumentPicked.
     */
    private fun launchSoundFilePicker(soundFilePicker: ManagedActivityResultLauncher<Array<String>, *>) = soundFilePicker.launch(arrayOf("audio/*"))
    @Composable private fun RowScope.SoundFileButtonLabel(labels: List<String>) = Text(labels[2])
    // Pressing again while the sound is playing stops the preview.
    private fun previewSound(preview: AudioPreviewController, previewing: MutableState<String?>, soundUri: MutableState<String>, activity: MainActivity) { val wasPlaying = readPreviewing(previewing)=="sound"; preview.stop(); if (wasPlaying) writePreviewing(previewing,null) else { writePreviewing(previewing,"sound"); runCatching { preview.playSound(readSoundUri(soundUri)) { activity.runOnUiThread { writePreviewing(previewing,null) } } }.onFailure { writePreviewing(previewing,null) } } }
    /**
     * Shows label 9 (stop) while the sound preview plays, and label 8 otherwise.
     */
    @Composable private fun RowScope.SoundPreviewLabel(labels: List<String>, previewing: MutableState<String?>) = Text(labels[if (readPreviewing(previewing)=="sound") 9 else 8])
    /**
     * Order matters: the old URI's grant is released before the value is overwritten. Then the
     * default is stored, sound_name is removed and the channel is rebuilt with sound on.
     */
    private fun resetSound(preview: AudioPreviewController, activity: MainActivity, prefs: SharedPreferences, previewing: MutableState<String?>, soundUri: MutableState<String>, soundName: MutableState<String?>) { preview.stop(); writePreviewing(previewing,null); releasePersisted(activity,readSoundUri(soundUri)); writeSoundUri(soundUri,"app_v5"); writeSoundName(soundName,null); prefs.edit().putString("sound_uri",readSoundUri(soundUri)).remove("sound_name").apply(); NotificationWorker.ensureChannel(activity,true,readSoundUri(soundUri)) }
    @Composable private fun RowScope.SoundResetLabel(labels: List<String>) = Text(labels[3])
    /**
     * Only the flag is stored, under voice_guidance; nothing is played or rebuilt.
     */
    private fun onVoiceToggle(prefs: SharedPreferences, voiceOn: MutableState<Boolean>, v: Boolean) { writeVoiceOn(voiceOn,v); prefs.edit().putBoolean("voice_guidance",v).apply() }
    private fun launchVoiceFilePicker(voiceFilePicker: ManagedActivityResultLauncher<Array<String>, *>) = voiceFilePicker.launch(arrayOf("audio/*"))
    @Composable private fun RowScope.VoiceFileButtonLabel(labels: List<String>) = Text(labels[12])
    // Pressing again while the voice is playing stops the preview.
    private fun previewVoice(preview: AudioPreviewController, previewing: MutableState<String?>, voiceUri: MutableState<String>, lang: MutableState<String>, activity: MainActivity) { val wasPlaying = readPreviewing(previewing)=="voice"; preview.stop(); if (wasPlaying) writePreviewing(previewing,null) else { writePreviewing(previewing,"voice"); runCatching { preview.playVoice(readVoiceUri(voiceUri),readLang(lang)) { activity.runOnUiThread { writePreviewing(previewing,null) } } }.onFailure { writePreviewing(previewing,null) } } }

    @Composable private fun RowScope.previewButtonLabel(labels: List<String>, previewing: MutableState<String?>) {
        // Shows the stop label only while the voice preview plays, so a playing sound preview
        // leaves this button at Preview.
        Text(if (readPreviewing(previewing) == "voice") labels[9] else labels[8])
    }

    // Stops playback and falls back to the default text-to-speech voice, releasing the picked file.
    private fun resetVoice(
        preview: AudioPreviewController,
        prefs: SharedPreferences,
        previewing: MutableState<String?>,
        voiceUri: MutableState<String>,
        voiceName: MutableState<String?>,
    ) {
        preview.stop()
        writePreviewing(previewing, null)
        // The release has to happen before the overwrite, while the old URI is still known.
        releasePersisted(this, readVoiceUri(voiceUri))
        writeVoiceUri(voiceUri, "tts_default")
        writeVoiceName(voiceName, null)
        prefs.edit().putString("voice_uri", readVoiceUri(voiceUri)).remove("voice_name").apply()
    }

    @Composable private fun RowScope.resetButtonLabel(labels: List<String>) {
        Text(labels[3])
    }

    /**
     * Called on every slider movement. The State, the controller and the stored value all follow,
     * so the next launch restores the same level.
     */
    private fun onVolumeChange(preview: AudioPreviewController, prefs: SharedPreferences, previewVolume: MutableFloatState, value: Float) {
        writePreviewVolume(previewVolume, value)
        preview.setVolume(value)
        prefs.edit().putFloat("preview_volume", value).apply()
    }

    /**
     * Stops any preview before leaving, then opens this app's own notification settings page,
     * selected by EXTRA_APP_PACKAGE.
     */
    private fun openNotificationSettings(preview: AudioPreviewController, previewing: MutableState<String?>) {
        preview.stop()
        writePreviewing(previewing, null)
        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }

    @Composable private fun RowScope.notificationLabel(labels: List<String>) {
        Text(labels[4])
    }

    /**
     * Index 0 to 3 maps to terms, disclaimer, privacy and sources, the order of the footer labels.
     * A larger index throws.
     */
    private fun selectLegalPage(index: Int, legalPage: MutableState<String?>) {
        writeLegalPage(legalPage, listOf("terms", "disclaimer", "privacy", "sources")[index])
    }

    @Composable private fun RowScope.legalItemLabel(label: String) { Text(label) }

    private fun selectContact(legalPage: MutableState<String?>) { writeLegalPage(legalPage, "contact") }

    @Composable private fun RowScope.contactLabel(lang: MutableState<String>) {
        // Contact is the fifth entry of legalLabels, the one after the four legal pages.
        Text(legalLabels(readLang(lang))[4])
    }

    private fun showSourcesDialog(showSources: MutableState<Boolean>) { writeShowSources(showSources, true) }

    @Composable private fun RowScope.sourcesLabel(lang: MutableState<String>) {
        Text(translate(lang, "sources"))
    }

    /**
     * Fetches only while the list is empty, so reopening the picker reuses the loaded list. A
     * failure leaves it empty, so the next opening retries.
     */
    private fun loadMunicipalities(munis: MutableState<List<Region>>, lang: MutableState<String>, status: MutableState<String>) {
        if (readMunis(munis).isEmpty()) thread {
            try { val municipalities = Api.municipalities(); runOnUiThread { writeMunis(munis, municipalities) } }
            catch (e: Exception) { runOnUiThread { writeStatus(status, translate(lang, "failure")) } }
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
        status: MutableState<String>,
        all: MutableState<List<Event>>,
        ce: MutableState<List<Event>>,
        se: MutableState<List<Event>>,
        detail: MutableState<Event?>,
        r: Region,
    ) {
        // picker tells which slot the region fills. For current, the GPS fix is cleared both in
        // State and in prefs, so shelter search no longer has coordinates. Any other value is
        // treated as saved.
        if (readPicker(picker) == "current") {
            writeCurrent(current, r); writeGpsLat(gpsLat, null); writeGpsLon(gpsLon, null)
            prefs.edit().putString("current", regionJson(r)).remove("gps_lat").remove("gps_lon").apply()
        } else { writeSaved(saved, r); prefs.edit().putString("saved", regionJson(r)).apply() }
        // Clearing picker closes the dialog before the refresh starts.
        writePicker(picker, null)
        refresh(lang, status, this, current, saved, all, ce, se, detail)
    }

    private fun clearPicker(picker: MutableState<String?>) { writePicker(picker, null) }

    private fun clearDetail(detail: MutableState<Event?>) { writeDetail(detail, null) }

    @Composable private fun eventLink(e: Event, lang: MutableState<String>) {
        // The click lambda is remembered per activity and event, so a different event gets a new
        // lambda with the right URL.
        val onClick = remember(this, e) { { open(e.url) } }
        TextButton(onClick = onClick) { Text(translate(lang, "official")) }
    }

    @Composable private fun closeDetailButton(detail: MutableState<Event?>, lang: MutableState<String>) {
        val onClick = remember { { writeDetail(detail, null) } }
        TextButton(onClick = onClick) { Text(translate(lang, "close")) }
    }

    @Composable private fun eventTitleText(e: Event, lang: MutableState<String>) {
        Text(eventTitle(e, readLang(lang)))
    }

    @Composable
    private fun EventDetailBody(
        e: Event,
        lang: MutableState<String>
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(eventSummary(e, readLang(lang)))
            Text(translate(lang, "updated") + ": " + e.published)
            // Outside Japanese, the title and summary above are generic, so the original Japanese
            // title and summary follow in smaller text.
            if (readLang(lang) != "ja") {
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
        writeEarthquakeDetail(earthquakeDetail, null)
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
        // Opens the monitor in an external app instead of the embedded WebView.
        TextButton(onClick = { openStrongMotionMonitor() }) {
            Text("強震モニタ")
        }
    }

    @Composable
    private fun EarthquakeDetail(
        push: EarthquakePush,
        lang: MutableState<String>
    ) {
        // The body scrolls on its own, so a long intensity list fits inside the dialog.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The labels are fixed Japanese, and the values are shown as the push carried them.
            Text("震源地：${push.hypocenter}", style = MaterialTheme.typography.titleMedium)
            Text("最大震度：${push.maxIntensityLabel}")
            Text("マグニチュード：${push.magnitude}")
            Text("深さ：${push.depth}")
            Text("発生時刻：${push.occurredAt}")

            // Blank intensities hide the whole block. Otherwise formatIntensities turns the JSON
            // list into one line per area.
            if (push.intensities.isNotBlank()) {
                HorizontalDivider()
                Text("各地の震度", style = MaterialTheme.typography.titleMedium)
                Text(formatIntensities(push.intensities))
            }

            // The official link appears only when the push carried a URL.
            if (push.officialUrl.isNotBlank()) {
                TextButton(onClick = { open(push.officialUrl) }) {
                    Text(translate(lang, "official"))
                }
            }
        }
    }

    // Keeps the monitor page from navigating away from bosai.go.jp over HTTPS.
    private class MotionWebViewClient : WebViewClient() {
        /**
         * Returning true cancels a navigation, and false lets the WebView load it. A null request
         * is cancelled. Only https links to the allowed host or its subdomains load, and every
         * other link, including http, is blocked without opening anywhere else.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val u = request?.url ?: return true
            val s = u.scheme?.lowercase() ?: ""
            val h = u.host?.lowercase() ?: ""
            val ok = s == "https" && (h == "www.k01s.bosai.go.jp" || h.endsWith(".bosai.go.jp"))
            return !ok
        }
    }

    private fun dismissSources(showSources: MutableState<Boolean>) {
        writeShowSources(showSources, false)
    }

    @Composable
    private fun SourcesCloseButton(showSources: MutableState<Boolean>, lang: MutableState<String>) {
        TextButton(onClick = { writeShowSources(showSources, false) }) { Text(translate(lang, "close")) }
    }

    @Composable
    private fun SourcesLabel(lang: MutableState<String>) {
        Text(translate(lang, "sources"))
    }

    private fun dismissLegal(legalPage: MutableState<String?>) {
        writeLegalPage(legalPage, null)
    }

    @Composable
    private fun LegalCloseButton(legalPage: MutableState<String?>, lang: MutableState<String>) {
        TextButton(onClick = { writeLegalPage(legalPage, null) }) { Text(translate(lang, "close")) }
    }

    @Composable
    private fun LegalTitle(doc: LegalDocument) {
        Text(doc.title)
    }

    /**
     * Sections are heading and body pairs. The height is capped at 520dp with its own scroll, so
     * long documents stay inside the dialog.
     */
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
            // Only the contact page gets this button, which starts ACTION_SENDTO with a mailto
            // URI.
            if (kind == "contact") {
                TextButton(onClick = {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@mail.example")))
                }) { Text("info@mail.example") }
            }
        }
    }

    /**
     * Prefers the network provider when it is enabled, otherwise GPS, and asks for one fix
     * delivered on the main looper. OneShotLocationListener receives the fix together with done.
     */
    private fun acquire(done: (Region, Double, Double) -> Unit) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = OneShotLocationListener(lm, this, done)
        try {
            val provider = if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationManager.NETWORK_PROVIDER
            } else {
                LocationManager.GPS_PROVIDER
            }
            // requestSingleUpdate is deprecated on newer API levels, hence the suppression.
            @Suppress("DEPRECATION")
            lm.requestSingleUpdate(provider, listener, mainLooper)
        } catch (e: SecurityException) {}
    }

    @Composable
    private fun StrongMotionMonitor() {
        // The factory runs once when the view is created, so the page loads once and is kept
        // across recompositions. File and content access are off, scripts cannot open windows on
        // their own, and MotionWebViewClient filters link navigation.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = false
                    settings.loadWithOverviewMode = false
                    settings.setSupportZoom(true)
                    settings.javaScriptCanOpenWindowsAutomatically = false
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

/**
 * Each language's list is positional: entry i is the text for keys[i], so every list must keep 30
 * entries in the same order. Example: loading is index 24, which gives 取得中… in ja.
 */
private val ui = mapOf(
"ja" to listOf("防災情報","日本の災害・避難情報","現在地の災害情報","登録地の災害情報","全国の災害・警報情報","現在、緊急の災害情報はありません","現在、全国で表示対象となる災害・警報情報はありません","現在地を取得","手動で地域を選択","登録地として保存","登録地を変更","登録地を削除","近くの避難場所","災害の種類を選ぶ","検索","避難場所は災害の種類や開設状況により利用できない場合があり、経路の安全も保証されません。自治体の最新公式情報と現地の指示を確認してください。","Google Mapsで経路を見る","公式原文・詳細","情報源","通知設定","重要な災害通知","災害情報の取得に失敗しました。公式情報を確認してください","位置情報が許可されませんでした。手動選択で利用できます","GPS・ネットワーク測位には誤差があり、現在地や表示位置が実際と異なる場合があります。位置情報は防災情報と避難場所検索にのみ使用し、移動履歴として保存しません。","取得中…","閉じる","発表","対応災害","距離","地域を選択"),
"en" to listOf("Disaster Information","Disaster and evacuation information for Japan","Disaster information for current location","Disaster information for saved area","Nationwide disaster and warning information","There is currently no urgent disaster information","There is currently no nationwide disaster or warning information to display","Use current location","Select area manually","Save this area","Change saved area","Delete saved area","Nearby evacuation sites","Select disaster type","Search","A site may be closed or unsuitable for the hazard, and route safety is not guaranteed. Check current local-authority information and on-site instructions.","Open route in Google Maps","Official original / details","Sources","Notification settings","Important disaster notifications","Disaster information could not be retrieved. Check official information","Location was denied. You can select an area manually","GPS and network positioning can be inaccurate, so the displayed location may differ from your actual location. Location is used only for disaster information and shelter search and is not stored as movement history.","Loading…","Close","Issued","Hazard","Distance","Select area"),
"zh-CN" to listOf("防灾信息","日本灾害与避难信息","当前位置的灾害信息","登记地区的灾害信息","全国灾害及警报信息","目前没有紧急灾害信息","目前全国没有需要显示的灾害或警报信息","获取当前位置","手动选择地区","登记此地区","更改登记地区","删除登记地区","附近的避难场所","选择灾害类型","搜索","避难场所可能因灾害类型或开放状态而无法使用，路线安全也不受保证。请确认地方政府的最新信息和现场指示。","在Google Maps中查看路线","官方原文及详情","信息来源","通知设置","重要灾害通知","无法获取灾害信息。请查看官方信息","位置权限被拒绝。可以手动选择地区","GPS和网络定位可能存在误差，显示位置可能与实际位置不同。位置仅用于防灾信息及避难场所搜索，不作为移动历史保存。","正在获取…","关闭","发布","对应灾害","距离","选择地区"),
"zh-TW" to listOf("防災資訊","日本災害與避難資訊","目前位置的災害資訊","登記地區的災害資訊","全國災害及警報資訊","目前沒有緊急災害資訊","目前全國沒有需要顯示的災害或警報資訊","取得目前位置","手動選擇地區","登記此地區","變更登記地區","刪除登記地區","附近的避難場所","選擇災害類型","搜尋","避難場所可能因災害類型或開設狀態而無法使用，路線安全亦不受保證。請確認地方政府最新資訊與現場指示。","在Google Maps查看路線","官方原文及詳情","資訊來源","通知設定","重要災害通知","無法取得災害資訊。請查看官方資訊","位置權限遭拒。可以手動選擇地區","GPS及網路定位可能有誤差，顯示位置可能與實際位置不同。位置僅用於防災資訊及避難場所搜尋，不作為移動歷史保存。","取得中…","關閉","發布","對應災害","距離","選擇地區"),
"ko" to listOf("방재 정보","일본 재난·대피 정보","현재 위치 재해 정보","등록 지역 재해 정보","전국 재해·경보 정보","현재 긴급 재해 정보가 없습니다","현재 전국에서 표시할 재해·경보 정보가 없습니다","현재 위치 가져오기","지역 직접 선택","이 지역 등록","등록 지역 변경","등록 지역 삭제","가까운 대피 장소","재난 유형 선택","검색","대피 장소는 재난 유형이나 개설 상황에 따라 이용할 수 없으며 경로 안전도 보장되지 않습니다. 지자체 최신 정보와 현장 지시를 확인하세요.","Google 지도에서 경로 보기","공식 원문·상세","정보 출처","알림 설정","중요 재해 알림","재해 정보를 가져오지 못했습니다. 공식 정보를 확인하세요","위치 권한이 거부되었습니다. 지역을 직접 선택할 수 있습니다","GPS·네트워크 측위에는 오차가 있어 표시 위치가 실제 위치와 다를 수 있습니다. 위치는 방재 정보와 대피 장소 검색에만 사용하며 이동 이력으로 저장하지 않습니다.","가져오는 중…","닫기","발표","대응 재난","거리","지역 선택")
)
/**
 * Adding a key means adding its text at the same position in every language list of ui.
 */
private val keys = listOf("title","sub","current","saved","nation","none","noneNation","location","manual","save","change","delete","shelters","selectHazard","search","notice","maps","official","sources","settings","notify","failure","denied","permission","loading","close","updated","type","distance","area")

/**
 * Names per language, in hazardIds order. hazardName uses the index from hazardIds to pick an
 * entry here.
 */
private val hazards = mapOf(
    "ja" to listOf("地震","津波","洪水","土砂災害","高潮","大規模火災","内水氾濫","火山・噴火"),
    "en" to listOf("Earthquake","Tsunami","Flood","Landslide","Storm surge","Large fire","Inland flooding","Volcano"),
    "zh-CN" to listOf("地震","海啸","洪水","泥石流及山体滑坡","风暴潮","大规模火灾","内涝","火山喷发"),
    "zh-TW" to listOf("地震","海嘯","洪水","土石流及山崩","暴潮","大規模火災","內水淹水","火山噴發"),
    "ko" to listOf("지진","쓰나미","홍수","토사 재해","폭풍 해일","대규모 화재","내수 침수","화산·분화")
)
/**
 * The hazard ids used by the chips, by shelter search and by event types. Their order fixes the
 * positions in hazards.
 */
private val hazardIds = listOf("earthquake","tsunami","flood","landslide","storm_surge","large_fire","inland_flood","volcano")

/**
 * Fifteen labels per language, used by index in the sound, voice and volume settings.
 */
private val soundUi = mapOf(
    "ja" to listOf("通知音","端末の通知音を選ぶ","音声ファイルを選ぶ","デフォルトに戻す","通知音量を設定","防災情報 通知音（デフォルト）","音声案内","防災情報 音声案内（デフォルト）","▶ 試し聞き","■ 停止","試聴音量（確認用）","※試聴音量は実際の通知音量には影響しません","音声案内ファイルを選ぶ","防災情報 通知音","防災情報 音声案内"),
    "en" to listOf("Notification sound","Choose device notification sound","Choose audio file","Reset to default","Set notification volume","Disaster Information notification sound (default)","Voice guidance","Disaster Information voice guidance (default)","▶ Preview","■ Stop","Preview volume","Preview volume does not affect the actual notification volume.","Choose voice guidance file","Disaster Information notification sound","Disaster Information voice guidance"),
    "zh-CN" to listOf("通知声音","选择设备通知声音","选择音频文件","恢复默认","设置通知音量","防灾信息 通知声音（默认）","语音播报","防灾信息 语音播报（默认）","▶ 试听","■ 停止","试听音量（确认用）","※试听音量不会影响实际通知音量","选择语音播报文件","防灾信息 通知声音","防灾信息 语音播报"),
    "zh-TW" to listOf("通知聲音","選擇裝置通知聲音","選擇音訊檔案","恢復預設","設定通知音量","防災資訊 通知聲音（預設）","語音導引","防災資訊 音聲導引（預設）","▶ 試聽","■ 停止","試聽音量（確認用）","※試聽音量不會影響實際通知音量","選擇音聲導引檔案","防災資訊 通知聲音","防災資訊 音聲導引"),
    "ko" to listOf("알림음","기기 알림음 선택","오디오 파일 선택","기본값으로 재설정","알림 음량 설정","방재 정보 알림음(기본값)","음성 안내","방재 정보 음성 안내(기본값)","▶ 미리 듣기","■ 정지","미리 듣기 음량(확인용)","※미리 듣기 음량은 실제 알림 음량에 영향을 주지 않습니다","음성 안내 파일 선택","방재 정보 알림음","방재 정보 음성 안내")
)

/**
 * The safety text shown at the top of the screen in the current language.
 */
private val safetyNotice = mapOf(
    "ja" to "このアプリは防災情報を提供するもので、安全を保証するものではありません。緊急時は気象庁・自治体など公的機関の最新情報を必ずご確認ください。",
    "en" to "This app provides disaster information but does not guarantee safety. In an emergency, always check the latest information from JMA, local authorities and other public agencies.",
    "zh-CN" to "本应用提供防灾信息，但不保证安全。紧急情况下，请务必确认日本气象厅、地方政府等公共机构的最新信息。",
    "zh-TW" to "本應用程式提供防災資訊，但不保證安全。緊急情況下，請務必確認日本氣象廳、地方政府等公共機關的最新資訊。",
    "ko" to "이 앱은 방재 정보를 제공하지만 안전을 보장하지 않습니다. 긴급 시에는 일본 기상청·지자체 등 공공기관의 최신 정보를 반드시 확인하세요."
)

/**
 * Five entries per language: the heading, the link label and three notes, used by index in
 * warningSection.
 */
private val referenceUi = mapOf(
    "ja" to listOf("参考リンク","米軍 JTWC 台風情報（公式）","JTWCの Z 表記はUTC（協定世界時）。日本時間は表示時刻に9時間を加えてください。","00Z → 日本時間 09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 翌日03:00","日本国内の警報・避難判断については、気象庁および自治体の最新公式情報を優先してください。"),
    "en" to listOf("Reference links","U.S. JTWC typhoon information (official)","JTWC times marked Z are UTC. Add 9 hours for Japan Standard Time.","00Z → 09:00 JST / 06Z → 15:00 / 12Z → 21:00 / 18Z → 03:00 next day","For warnings and evacuation decisions in Japan, prioritize the latest official information from JMA and local authorities."),
    "zh-CN" to listOf("参考链接","美军 JTWC 台风信息（官方）","JTWC 的 Z 表示 UTC（协调世界时）。日本时间需加9小时。","00Z → 日本时间09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 次日03:00","在日本国内判断警报及避难行动时，请优先参考日本气象厅和地方政府的最新官方信息。"),
    "zh-TW" to listOf("參考連結","美軍 JTWC 颱風資訊（官方）","JTWC 的 Z 表示 UTC（協定世界時）。日本時間須加9小時。","00Z → 日本時間09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 次日03:00","在日本國內判斷警報及避難行動時，請優先參考日本氣象廳與地方政府的最新官方資訊。"),
    "ko" to listOf("참고 링크","미군 JTWC 태풍 정보(공식)","JTWC의 Z 표기는 UTC(협정 세계시)입니다. 일본 시간은 표시 시각에 9시간을 더하세요.","00Z → 일본 시간 09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 다음 날 03:00","일본 국내의 경보 및 대피 판단은 일본 기상청과 지자체의 최신 공식 정보를 우선하세요.")
)

/**
 * Tries the provider's display name first, then the URI's last path segment after any slash, then
 * a fixed Japanese label. Query errors and blank names fall through to the next step.
 */
private fun documentName(context:Context, uri:Uri):String =
    runCatching { context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull()?.takeIf{it.isNotBlank()}
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf{it.isNotBlank()} ?: "選択した音源"

/**
 * Prefers the ringtone's title. A failure or a blank title falls back to documentName.
 */
private fun ringtoneName(context:Context, uri:Uri):String =
    runCatching { RingtoneManager.getRingtone(context, uri)?.getTitle(context) }.getOrNull()?.takeIf{it.isNotBlank()} ?: documentName(context, uri)

/**
 * Releases the grant held for the old value first, then takes a read grant on the new URI. A
 * failure to take the grant is swallowed, and the caller stores the URI either way.
 */
private fun persistUri(context:Context, newUri:Uri, oldUri:String) {
    releasePersisted(context, oldUri)
    runCatching {
        context.contentResolver.takePersistableUriPermission(newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * Ignores blank values and the two built-in defaults. It releases a URI only when it appears among
 * this app's persisted grants, so a ringtone URI without a grant is left alone.
 */
private fun releasePersisted(context:Context, value:String?) {
    if (value.isNullOrBlank() || value == "app_v5" || value == "tts_default") return
    val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return
    val granted = context.contentResolver.persistedUriPermissions.any { it.uri == uri }
    if (granted) runCatching {
        context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * The short keys code, pc, p, n, lat and lon are what loadRegion reads back. Non-finite
 * coordinates are written as 0.0 because JSONObject rejects NaN and infinite numbers, so a region
 * restored with NaN is saved with 0.0.
 */
fun regionJson(r: Region) = JSONObject()
    .put("code",r.code).put("pc",r.prefectureCode).put("p",r.prefecture).put("n",r.name)
    .put("lat", r.lat.takeIf { it.isFinite() } ?: 0.0)
    .put("lon", r.lon.takeIf { it.isFinite() } ?: 0.0).toString()
/**
 * Null input fails on !! and bad JSON fails when parsed, and runCatching turns both into null.
 * Missing text fields become empty strings and missing coordinates become NaN through the opt
 * getters.
 */
fun loadRegion(s:String?) = runCatching{ val o=JSONObject(s!!); Region(o.optString("code"),o.optString("pc"),o.optString("p"),o.optString("n"),o.optDouble("lat"),o.optDouble("lon")) }.getOrNull()

/**
 * An unknown type falls back to index 0. Example: storm_surge is index 4, giving Storm surge in
 * en, while an unknown id such as typhoon gives Earthquake.
 */
fun hazardName(lang:String, type:String): String {
    val i = hazardIds.indexOf(type).takeIf { it >= 0 } ?: 0
    return hazards[lang]!![i]
}

/**
 * Pairs are checked in order and the first keyword match wins, ignoring case. Example: text
 * containing both 地震 and 津波 gives earthquake. Text with no keyword gives inland_flood.
 */
private fun inferType(s:String): String = listOf(
    "earthquake" to listOf("earthquake","地震"), "tsunami" to listOf("tsunami","津波"),
    "volcano" to listOf("volcano","噴火","火山"), "flood" to listOf("flood","洪水"),
    "landslide" to listOf("landslide","土砂")
).firstOrNull { pair -> pair.second.any { s.contains(it, ignoreCase = true) } }?.first ?: "inland_flood"

/**
 * Japanese keeps the original title. Other languages show only a hazard name: a known event type
 * is used directly, and otherwise one is inferred from the title plus the summary.
 */
private fun eventTitle(e:Event, lang:String): String =
    if (lang=="ja") e.title else hazardName(lang, e.type.takeIf { it in hazardIds } ?: inferType(e.title + e.summary))
/**
 * Other languages get one fixed sentence whatever the event says. A code missing from this map
 * throws on !!.
 */
private fun eventSummary(e:Event, lang:String): String = if (lang=="ja") e.summary else mapOf(
    "en" to "Official disaster information has been issued.",
    "zh-CN" to "已发布官方灾害信息。",
    "zh-TW" to "已發布官方災害資訊。",
    "ko" to "공식 재해 정보가 발표되었습니다."
)[lang]!!
/**
 * Expects a JSON array of objects with area and intensity_code, and gives one line per object. Any
 * parse failure returns the input unchanged, so plain text is shown as it came.
 */
private fun formatIntensities(value:String): String = runCatching {
    val array = JSONArray(value)
    (0 until array.length()).joinToString("\n") { index ->
        val item = array.getJSONObject(index)
        "${item.optString("area")}：震度${intensityLabel(item.optInt("intensity_code"))}"
    }
}.getOrDefault(value)

/**
 * A card with a large title followed by the body, laid out in a padded column with 8dp gaps.
 */
@Composable private fun Section(title:String, body:@Composable ColumnScope.()->Unit) =
    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(title, style=MaterialTheme.typography.titleLarge); body() } }

/**
 * Without a region, shows a dash and no event text. With one, shows either the none text or one
 * full row per event, with no cap. The buttons always appear.
 */
@Composable private fun RegionCard(title:String, r:Region?, events:List<Event>, lang:String, t:(String)->String, onEvent:(Event)->Unit, buttons:@Composable ()->Unit) = Section(title) {
    Text(r?.let{"${it.prefecture} ${it.name}"} ?: "—", style=MaterialTheme.typography.titleMedium)
    if (r != null) {
        if (events.isEmpty()) Text(t("none")) else events.forEach { EventRow(it, lang, t) { onEvent(it) } }
    }
    buttons()
}

/**
 * The compact form, used for the nationwide list, clips the title and summary to two lines and
 * uses a fixed Japanese button label. The full form adds the issued time, an optional update line
 * and the source.
 */
@Composable private fun EventRow(e:Event, lang:String, t:(String)->String, compact:Boolean=false, onClick:()->Unit) = OutlinedCard {
    if (compact) {
        Column(Modifier.padding(horizontal=8.dp, vertical=6.dp), verticalArrangement=Arrangement.spacedBy(2.dp)) {
            Text(eventTitle(e, lang), style=MaterialTheme.typography.titleSmall.copy(fontSize=14.sp), maxLines=2, overflow=TextOverflow.Ellipsis)
            Text(eventSummary(e, lang), style=MaterialTheme.typography.bodySmall.copy(fontSize=12.sp), maxLines=2, overflow=TextOverflow.Ellipsis)
            TextButton(contentPadding=PaddingValues(horizontal=4.dp, vertical=0.dp), onClick=onClick){ Text("公式", style=MaterialTheme.typography.labelSmall.copy(fontSize=11.sp), maxLines=1, softWrap=false) }
        }
    } else Column(Modifier.padding(10.dp)) {
        Text(eventTitle(e, lang), style=MaterialTheme.typography.titleMedium)
        Text(eventSummary(e, lang))
        Text("${t("updated")}: ${e.published}", style=MaterialTheme.typography.bodySmall)
        if (e.updated.isNotBlank()) Text("情報更新: ${e.updated}", style=MaterialTheme.typography.bodySmall)
        Text("${t("sources")}: ${e.source}", style=MaterialTheme.typography.bodySmall)
        TextButton(onClick=onClick){ Text(t("official")) }
    }
}

/**
 * load runs once when the picker opens. Picking a municipality sets selected, and the keyed effect
 * waits 150 ms and then calls choose, which closes the picker through onRegionPicked. The confirm
 * slot is empty, so only a pick, the close button or a dismissal closes the dialog.
 */
@Composable private fun RegionPicker(t:(String)->String, items:List<Region>, load:()->Unit, choose:(Region)->Unit, close:()->Unit) {
    LaunchedEffect(Unit) { load() }
    var selectedPrefecture by remember { mutableStateOf("") }
    var prefectureMenu by remember { mutableStateOf(false) }
    var municipalityMenu by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Region?>(null) }
    LaunchedEffect(selected) {
        selected?.let { region ->
            // Short pause before passing the chosen region on
            delay(150)
            choose(region)
        }
    }
    // prefectures keeps the first region for each prefecture code and supplies the prefecture
    // name. municipalities stays empty until a prefecture is picked.
    val prefectures = items.distinctBy{it.prefectureCode}; val municipalities = items.filter{it.prefectureCode==selectedPrefecture}
    AlertDialog(onDismissRequest=close, confirmButton={}, title={Text(t("area"))}, text={ Column {
        // Shows the chosen prefecture's name, or the area text before any choice.
        Box { OutlinedButton(onClick={prefectureMenu=true}){Text(prefectures.firstOrNull{it.prefectureCode==selectedPrefecture}?.prefecture ?: t("area"))}
            DropdownMenu(expanded=prefectureMenu, onDismissRequest={prefectureMenu=false}){ prefectures.forEach{r-> DropdownMenuItem(text={Text(r.prefecture)}, onClick={selectedPrefecture=r.prefectureCode;prefectureMenu=false})} } }
        // The municipality menu is disabled until a prefecture is chosen, because until then
        // municipalities is empty.
        Box { OutlinedButton(enabled=selectedPrefecture.isNotBlank(), onClick={municipalityMenu=true}){Text(t("area"))}
            DropdownMenu(expanded=municipalityMenu, onDismissRequest={municipalityMenu=false}){ municipalities.forEach{r-> DropdownMenuItem(text={Text(r.name)}, onClick={municipalityMenu=false; selected=r})} } }
        TextButton(onClick=close){Text(t("close"))}
    } })
}
