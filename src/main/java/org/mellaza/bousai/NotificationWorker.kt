/*
 * Polls disaster events for up to two stored regions, posts a high-priority notification for each
 * earthquake event not already in the "seen" set, and can follow it with spoken or recorded voice
 * guidance. doWork reads the "bousai" preferences, fetches and filters the events, calls show for
 * each new one, saves the updated seen set, and then hands nationwide events to
 * EarthquakePollingProcessor. show gets its channel from ensureChannel, which picks or creates a
 * channel from the sound settings. schedule registers the worker as periodic unique work with a
 * start delay that is stored once per install.
 */
package org.mellaza.bousai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // When notifications are off, the run still reports success, so WorkManager does not retry
        // it.
        if (!prefs.getBoolean("notify", true)) return Result.success()
        // Nulls are dropped and duplicates removed by code, so the same region stored as both
        // current and saved is fetched only once.
        val regions = listOfNotNull(loadRegion(prefs.getString("current", null)), loadRegion(prefs.getString("saved", null))).distinctBy { it.code }
        return try {
            // The set returned by getStringSet is copied, because it must not be modified in
            // place.
            val seen = prefs.getStringSet("seen", emptySet())!!.toMutableSet()
            val pairs = regions.flatMap { r -> Api.region(r).map { r to it } }
            // Every filter check runs before any id is added, so an event returned for both
            // regions passes twice. The second notify uses the same id and replaces the first
            // notification.
            val fresh = pairs.filter { (_, e) -> e.isNotifiableEarthquake() && !seen.contains(e.id) }
            fresh.forEach { (r, e) -> show(r, e); seen.add(e.id) }
            // Only the last 500 IDs are kept
            prefs.edit().putStringSet("seen", seen.toList().takeLast(500).toSet()).apply()
            // Nationwide earthquakes: the first run records a baseline, later runs alert on new ones.
            EarthquakePollingProcessor.process(applicationContext, Api.events()); Result.success()
        } catch (_: Exception) { Result.retry() }
    }
    /**
     * The type check ignores case. For example, "Earthquake" with severity 3 qualifies, and
     * severity 2 does not.
     */
    private fun Event.isNotifiableEarthquake(): Boolean = severity >= 3 && type.equals("earthquake", true)
    private fun show(r: Region, e: Event) {
        val prefs = applicationContext.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        val lang = prefs.getString("lang", "ja") ?: "ja"; val soundOn = prefs.getBoolean("sound_on", true); val soundUri = prefs.getString("sound_uri", APP_SOUND) ?: APP_SOUND
        // The channel is resolved before building, because on Android the channel's settings
        // control sound and vibration.
        val channel = ensureChannel(applicationContext, soundOn, soundUri)
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The event id's hash is the request code, so each event gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when two events share a code.
        val pi = PendingIntent.getActivity(applicationContext, e.id.hashCode(), Intent(applicationContext, MainActivity::class.java).putExtra("event_id", e.id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Only Japanese shows the event's own title and summary. Other languages show the name
        // returned by hazardName.
        val b = NotificationCompat.Builder(applicationContext, channel).setSmallIcon(R.drawable.ic_notification).setContentTitle("${hazardName(lang,e.type)} — ${r.prefecture} ${r.name}")
            .setContentText("${e.published} ${if (lang=="ja") e.title else hazardName(lang,e.type)}")
            .setStyle(NotificationCompat.BigTextStyle().bigText(if (lang=="ja") e.summary else hazardName(lang,e.type)))
            .setContentIntent(pi).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_EVENT).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // This silences the individual notification as well, in addition to the silent channel.
        if (!soundOn) b.setSilent(true)
        // The notification id matches the request code, so the same event posted again replaces
        // the old notification.
        nm.notify(e.id.hashCode(), b.build())
        if (prefs.getBoolean("voice_guidance", false)) {
            val voiceUri = prefs.getString("voice_uri", DEFAULT_VOICE) ?: DEFAULT_VOICE
            // The DEFAULT_VOICE sentinel selects text-to-speech. Any other stored value is parsed
            // as an audio URI.
            if (voiceUri == DEFAULT_VOICE) speak(lang, e) else playVoiceFile(voiceUri)
        }
    }

    /**
     * The worker thread blocks for up to 30 seconds, until playback completes or errors. The
     * finally block always releases the player, even when prepare throws.
     */
    private fun playVoiceFile(value: String) { var player: MediaPlayer? = null
        try { val done=CountDownLatch(1); player=MediaPlayer().apply { setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); setDataSource(applicationContext, android.net.Uri.parse(value)); setOnCompletionListener{done.countDown()}; setOnErrorListener{_,_,_->done.countDown();true}; prepare(); start() }; done.await(30,TimeUnit.SECONDS) } catch(_:Exception){} finally{ player?.let{runCatching{it.stop()}; it.release()} } }
    private fun speak(lang: String, e: Event) {
        // The method waits up to 5 seconds for the engine to initialize and gives up if that fails
        // or the locale is unavailable. An unknown language code falls back to Japanese. After
        // queuing the speech it sleeps a fixed 8 seconds before shutdown, and all errors are
        // swallowed.
        try { val ready=CountDownLatch(1); var ok=false; val tts=TextToSpeech(applicationContext){s->ok=s==TextToSpeech.SUCCESS; ready.countDown()}; if(!ready.await(5,TimeUnit.SECONDS)||!ok){tts.shutdown();return}; val locale=when(lang){"en"->Locale.ENGLISH;"ko"->Locale.KOREAN;"zh-CN"->Locale.SIMPLIFIED_CHINESE;"zh-TW"->Locale.TRADITIONAL_CHINESE;else->Locale.JAPANESE}; if(tts.isLanguageAvailable(locale)<0){tts.shutdown();return}; tts.language=locale; tts.speak(guidance(lang,e),TextToSpeech.QUEUE_FLUSH,null,"bousai-${e.id}"); Thread.sleep(8000); tts.shutdown() } catch(_:Exception){} }

    private fun guidance(lang: String, e: Event): String {
        val t = "${e.type} ${e.title} ${e.summary}".lowercase()
        // Categories are tested in priority order. For example, an earthquake event whose title
        // contains "warning" maps to "warning", not "disaster".
        val key = when {
            listOf("避難", "evacuation").any { t.contains(it.lowercase()) } -> "evacuation"
            listOf("警報", "warning", "alert").any { t.contains(it.lowercase()) } -> "warning"
            listOf("災害", "地震", "津波", "噴火", "earthquake", "tsunami", "volcano", "flood", "landslide", "storm_surge", "large_fire", "inland_flood").any { t.contains(it.lowercase()) } -> "disaster"
            else -> "info"
        }
        // A language missing from the table falls back to the Japanese messages. key is always one
        // of the four categories, so the final lookup cannot be null.
        return mapOf(
            "ja" to mapOf("info" to "防災情報があります。最新の情報をご確認ください。", "warning" to "警報が発表されました。周囲の状況に注意し、最新の情報を確認してください。", "disaster" to "災害情報が発表されました。周囲の状況に注意し、最新の情報を確認してください。", "evacuation" to "避難に関する情報があります。自治体からの最新情報を確認してください。"),
            "en" to mapOf("info" to "Disaster prevention information is available. Please check the latest information.", "warning" to "A warning has been issued. Pay attention to your surroundings and check the latest information.", "disaster" to "Disaster information has been issued. Pay attention to your surroundings and check the latest information.", "evacuation" to "Evacuation information is available. Check the latest information from your local authority."),
            "zh-CN" to mapOf("info" to "有防灾信息。请确认最新信息。", "warning" to "已发布警报。请注意周围情况并确认最新信息。", "disaster" to "已发布灾害信息。请注意周围情况并确认最新信息。", "evacuation" to "有避难相关信息。请确认地方政府的最新信息。"),
            "zh-TW" to mapOf("info" to "有防災資訊。請確認最新資訊。", "warning" to "已發布警報。請注意周圍狀況並確認最新資訊。", "disaster" to "已發布災害資訊。請注意周圍狀況並確認最新資訊。", "evacuation" to "有避難相關資訊。請確認地方政府的最新資訊。"),
            "ko" to mapOf("info" to "방재 정보가 있습니다. 최신 정보를 확인해 주세요.", "warning" to "경보가 발표되었습니다. 주변 상황에 주의하고 최신 정보를 확인해 주세요.", "disaster" to "재난 정보가 발표되었습니다. 주변 상황에 주의하고 최신 정보를 확인해 주세요.", "evacuation" to "대피 관련 정보가 있습니다. 지자체의 최신 정보를 확인해 주세요.")
        )[lang]?.get(key) ?: mapOf("info" to "防災情報があります。最新の情報をご確認ください。", "warning" to "警報が発表されました。周囲の状況に注意し、最新の情報を確認してください。", "disaster" to "災害情報が発表されました。周囲の状況に注意し、最新の情報を確認してください。", "evacuation" to "避難に関する情報があります。自治体からの最新情報を確認してください。")[key]!!
    }
    companion object { private const val CHANNEL_APP = "important_earthquakes_v6"; private const val CHANNEL_SILENT = "important_earthquakes_silent_v2"; const val APP_SOUND = "app_v5"; const val DEFAULT_VOICE = "tts_default"
    fun schedule(c: Context) {
        val prefs = c.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // A per-install random start delay, stored once and reused
        val jitter = prefs.getInt("poll_jitter_seconds", -1).takeIf { it >= 0 } ?: SecureRandom().nextInt(181).also {
            prefs.edit().putInt("poll_jitter_seconds", it).apply()
        }
        // The work runs every 15 minutes with a 5-minute flex window, and only when a network is
        // connected.
        val request = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
            .setInitialDelay(jitter.toLong(), TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        val wm = WorkManager.getInstance(c)
        // Work under the older unique name is cancelled. KEEP then leaves any existing
        // "disaster-poll-jitter-v1" schedule untouched, so repeated calls do not restart its
        // timing.
        wm.cancelUniqueWork("disaster-poll")
        wm.enqueueUniquePeriodicWork("disaster-poll-jitter-v1", ExistingPeriodicWorkPolicy.KEEP, request)
    }
    /**
     * A null or blank URI means the app sound. Sound off always gives the silent channel, whatever
     * the URI. A custom URI gets an id built from its hash in hex, so each URI has its own
     * channel. An existing channel is returned unchanged, since an app cannot change a channel's
     * sound after creating it.
     */
    fun ensureChannel(c: Context, soundOn: Boolean, soundUri: String?): String { val normalizedUri = soundUri?.takeIf { it.isNotBlank() } ?: APP_SOUND; val id = if(!soundOn) CHANNEL_SILENT else if(normalizedUri == APP_SOUND) CHANNEL_APP else "important_disasters_custom_${normalizedUri.hashCode().toUInt().toString(16)}"; val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; if(nm.getNotificationChannel(id)!=null) return id
        // The silent channel gets no sound, and an unparsable custom URI also gives null.
        // Vibration follows soundOn, using a 400 ms, 200 ms gap, 400 ms pattern.
        val name = when(id) { CHANNEL_APP -> "重要な災害情報（防災情報 通知音・デフォルト）"; CHANNEL_SILENT -> "重要な災害情報（音なし）"; else -> "重要な災害情報（選択した通知音）" }; val ch=NotificationChannel(id,name,NotificationManager.IMPORTANCE_HIGH); val uri=if(id==CHANNEL_SILENT)null else if(normalizedUri == APP_SOUND) android.net.Uri.parse("android.resource://${c.packageName}/${R.raw.bousai_alert_heavy_fixed_v5}") else runCatching{android.net.Uri.parse(normalizedUri)}.getOrNull(); ch.setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); ch.enableVibration(soundOn); ch.vibrationPattern=longArrayOf(0,400,200,400); nm.createNotificationChannel(ch); return id } } }
