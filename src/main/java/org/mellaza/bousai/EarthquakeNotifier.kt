/*
 * Decides whether an earthquake alert may be shown and posts it. notify first checks the on/off
 * preference and EarthquakeAlertPolicy, then picks a channel (the worker's channel when polling,
 * otherwise channel()) and confirms with canNotify that the system will show it.
 * EarthquakeAlertStore separates first sightings from repeats. A repeat only refreshes a
 * notification still on screen, silently. A first sighting is posted through store.deliver and
 * then broadcast inside the app's own package. Every notification is keyed by the tag
 * "earthquake:" plus the trimmed event ID and the fixed id 0, so each event has exactly one slot.
 */
package org.mellaza.bousai

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object EarthquakeNotifier {
    private const val TAG_PREFIX = "earthquake:"

    /**
     * Returns false when POST_NOTIFICATIONS is denied on API 33+ or when app notifications are
     * off. A channel that does not exist yet still counts as allowed; only a channel the user set
     * to IMPORTANCE_NONE blocks.
     */
    fun canNotify(context: Context, channelId: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Returns true only when store.deliver reports a post. Every suppression or block returns
     * false, repeats included, so callers count only new alerts; now is passed on so callers can
     * fix the clock.
     */
    fun notify(context: Context, event: EarthquakePush, polling: Boolean = false, now: Long = System.currentTimeMillis()): Boolean {
        val prefs = context.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // An unset preference means notifications stay on with a minimum intensity code of 3.
        if (!prefs.getBoolean("notify", true) || !EarthquakeAlertPolicy.eligible(event, prefs.getInt("earthquake_min_intensity", EarthquakeAlertPolicy.DEFAULT_MIN_INTENSITY), now)) {
            Log.i("BousaiAlert", "Earthquake suppressed: disabled, below threshold, invalid or stale occurrence time")
            return false
        }
        val sound = prefs.getBoolean("sound_on", true)
        val channelId = if (polling) NotificationWorker.ensureChannel(context, sound, prefs.getString("sound_uri", "app_v5")) else channel(context, sound)
        if (!canNotify(context, channelId)) {
            Log.w("BousaiAlert", "Earthquake notification blocked by notification permission or channel")
            return false
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Trimming makes IDs that differ only by surrounding whitespace share one tag, so a later
        // post for that event replaces the old one instead of stacking.
        val tag = TAG_PREFIX + event.eventId.trim()
        val id = 0
        val store = EarthquakeAlertStore(context)
        // A repeat returns false before any broadcast, so the foreground receiver hears each event
        // once.
        if (store.wasNotified(event)) {
            Log.i("BousaiAlert", "Repeated earthquake suppressed (same event ID)")
            // A notification still on screen is refreshed silently on its own channel.
            val existingNotification = manager.activeNotifications.firstOrNull { it.tag == tag && it.id == id }
            // The on-screen notification's own channel is checked again because the user may have
            // disabled it since. With nothing on screen, nothing is posted.
            val existingChannelId = existingNotification?.notification?.channelId
            if (existingChannelId != null && canNotify(context, existingChannelId)) {
                // A rejected refresh is only logged; the method still returns false.
                runCatching { manager.notify(tag, id, build(context, event, existingChannelId, silent = true)) }.onFailure { Log.w("BousaiAlert", "Silent revision update rejected") }
            }
            return false
        }
        // The lambda posts and reports true; the value deliver returns decides both the broadcast
        // and this method's result.
        val delivered = store.deliver(event, now) {
            // With sound turned off the notification itself is muted, even when the chosen channel
            // has a sound.
            manager.notify(tag, id, build(context, event, channelId, silent = !sound))
            true
        }
        if (delivered) {
            Log.i("BousaiAlert", "Earthquake notification posted: ${if (polling) "polling" else "FCM"}")
            // setPackage limits the broadcast to this app, and putInto carries the event in the
            // intent's extras.
            context.sendBroadcast(event.putInto(Intent("org.mellaza.bousai.FOREGROUND_EARTHQUAKE").setPackage(context.packageName)))
        }
        return delivered
    }

    private fun build(context: Context, event: EarthquakePush, channelId: String, silent: Boolean): Notification {
        val intent = EarthquakeMonitorRoute.notificationIntent(context, event)
        // The request code comes from the event ID, so events get separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same event is built again.
        val pending = PendingIntent.getActivity(context, event.eventId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val details = "震源地：${event.hypocenter}\n最大震度：${event.maxIntensityLabel}\nマグニチュード：${event.magnitude}\n深さ：${event.depth}\n発生時刻：${event.occurredAt}"
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (event.testMessage) "【配信確認テスト】実際の地震ではありません" else "🔔 震源：${event.hypocenter}")
            .setContentText("最大震度：${event.maxIntensityLabel}　M：${event.magnitude}　深さ：${event.depth}")
            .setStyle(NotificationCompat.BigTextStyle().bigText(details))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .apply { if (silent) setSilent(true) }
            .build()
    }

    /**
     * Returns the ID of the channel for push alerts. If sound is on and a non-default sound is
     * selected, the worker's channel is used. Otherwise the fixed v2 or silent channel is created
     * once. It copies importance, sound and vibration from the matching legacy channel if one
     * exists; if not, it uses high importance and the bundled sound. In the silent case the legacy
     * ID and the new ID are the same, so an existing silent channel is returned unchanged.
     */
    private fun channel(context: Context, sound: Boolean): String {
        val selectedSound = context.getSharedPreferences("bousai", Context.MODE_PRIVATE).getString("sound_uri", "app_v5")
        if (sound && selectedSound != "app_v5") return NotificationWorker.ensureChannel(context, true, selectedSound)
        val legacyId = if (sound) "earthquake_push_v1" else "earthquake_push_silent_v1"
        val id = if (sound) "earthquake_push_notification_v2" else "earthquake_push_silent_v1"
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(id) == null) {
            val legacy = manager.getNotificationChannel(legacyId)
            manager.createNotificationChannel(
                NotificationChannel(id, if (sound) "地震速報" else "地震速報（音なし）", legacy?.importance ?: NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(if (sound) (if (legacy != null) legacy.sound else Uri.parse("android.resource://${context.packageName}/${R.raw.bousai_alert_heavy_fixed_v5}")) else null, NotificationAudio.attributes())
                    // A vibration pattern is set only for the sound channel; the silent channel
                    // vibrates only if its legacy channel did.
                    if (sound) vibrationPattern = legacy?.vibrationPattern ?: longArrayOf(0, 400, 200, 400)
                    enableVibration(legacy?.shouldVibrate() ?: sound)
                }
            )
        }
        return id
    }
}

/** The audio attributes of the app's notification channels. */
internal object NotificationAudio {
    fun attributes(): AudioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
}
