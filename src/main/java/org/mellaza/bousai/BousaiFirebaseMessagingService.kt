/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications.
 * onMessageReceived dispatches on the data field "type". Earthquake payloads are parsed into
 * EarthquakePush, checked against the user's minimum intensity stored in the "bousai" preferences,
 * and handed to EarthquakeNotifier, while tsunami payloads are posted here by showTsunami. Each
 * posting method gets its channel id from a helper that creates the channel on first use. Each
 * also uses a hash of the event id as both the notification id and the PendingIntent request code,
 * so a later push for the same id replaces the earlier one. Token refreshes are forwarded to
 * FirebasePushManager.
 */
package org.mellaza.bousai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BousaiFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FirebasePushManager.registerToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a type are dropped here, and unknown types fall into the else branch
        // and are ignored.
        val type = message.data["type"] ?: return
        when (type) {
            "earthquake" -> {
                val earthquake = EarthquakePush.from(message.data)
                // The threshold is compared with the integer code, so under the 1..9 scale of
                // intensityLabel a stored 5 lets codes 5 (5弱) and above through.
                val minIntensity = getSharedPreferences("bousai", MODE_PRIVATE)
                    .getInt("earthquake_min_intensity", EarthquakeAlertPolicy.DEFAULT_MIN_INTENSITY)
                // A push with a blank event id is dropped even when its intensity qualifies.
                if (earthquake.eventId.isNotBlank() && earthquake.maxIntensityCode >= minIntensity) {
                    // The notifier also applies the age window and one alert per event id.
                    EarthquakeNotifier.notify(this, earthquake)
                }
            }
            "tsunami" -> {
                showTsunami(message.data)
            }
            else -> Unit
        }
    }

    /**
     * Builds and posts an earthquake notification whose tap opens MainActivity carrying the push's
     * fields as extras. Sound follows the "sound_on" preference, which defaults to on.
     */
    private fun showEarthquake(earthquake: EarthquakePush) {
        val soundOn = getSharedPreferences("bousai", MODE_PRIVATE).getBoolean("sound_on", true)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the
            // intent instead of a second instance being stacked.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // putInto sets the kind extra to "earthquake", which EarthquakePush.from(intent) requires
        // before it rebuilds the push from these extras.
        earthquake.putInto(openIntent)
        // The request code comes from the event id, so with FLAG_UPDATE_CURRENT a second push for
        // the same event overwrites the extras of the existing pending intent instead of adding a
        // new one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            earthquake.eventId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The expanded text shows depth as received, and only the one-line content text below uses
        // depthDisplay.
        val longText = buildString {
            append("震源地：").append(earthquake.hypocenter).append('\n')
            append("最大震度：").append(earthquake.maxIntensityLabel).append('\n')
            append("マグニチュード：").append(earthquake.magnitude).append('\n')
            append("深さ：").append(earthquake.depth).append('\n')
            append("発生時刻：").append(earthquake.occurredAt)
        }
        // Numeric depths get a single leading "約" (approximately)
        val depthDisplay = if (earthquake.depth.any { it.isDigit() }) {
            "約" + earthquake.depth.removePrefix("約")
        } else {
            earthquake.depth
        }

        // The channel is picked from the sound setting, so turning sound off sends later
        // notifications to the silent channel.
        val builder = NotificationCompat.Builder(this, earthquakeChannel(soundOn))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("🔔 震源：" + earthquake.hypocenter)
            .setContentText("最大震度：" + earthquake.maxIntensityLabel + "　M：" + earthquake.magnitude + "　深さ：" + depthDisplay)
            .setStyle(NotificationCompat.BigTextStyle().bigText(longText))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
        if (!soundOn) {
            builder.setSilent(true)
        }
        val notification = builder.build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This uses the same hash as the request code, so a new revision of an event updates its
        // notification in place.
        manager.notify(earthquake.eventId.hashCode(), notification)
    }

    private fun showTsunami(data: Map<String, String>) {
        val eventId = data["event_id"].orEmpty()
        // Without an id, a timestamp key gives every such tsunami push its own notification
        // instead of overwriting an earlier one.
        val notificationId = eventId.ifBlank { "tsunami-${System.currentTimeMillis()}" }
        val title = data["title"].orEmpty().ifBlank { "津波情報" }
        val message = data["body"].orEmpty().ifBlank { "気象庁・自治体の最新情報を確認してください。" }
        val openIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("push_kind", "tsunami")
            // If official_url is absent, this extra is null. "push_kind" is the key of
            // EarthquakePush.EXTRA_KIND, so from(intent) returns null for this tsunami intent.
            putExtra("tsunami_url", data["official_url"])
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, tsunamiChannel())
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId.hashCode(), notification)
    }

    private fun earthquakeChannel(soundOn: Boolean): String {
        // Sound on and off use separate ids because a channel's sound is fixed once created, so
        // the toggle switches channels rather than editing one.
        val id = if (soundOn) "earthquake_push_v1" else "earthquake_push_silent_v1"
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is returned untouched, so changes to the name, sound or vibration
        // below reach only devices where this id was never created.
        if (manager.getNotificationChannel(id) != null) return id

        val channel = NotificationChannel(
            id,
            if (soundOn) "地震速報" else "地震速報（音なし）",
            NotificationManager.IMPORTANCE_HIGH
        )
        if (soundOn) {
            // The android.resource scheme resolves the bundled raw sound by package name and
            // resource id.
            val sound = Uri.parse("android.resource://${packageName}/${R.raw.bousai_alert_heavy_fixed_v5}")
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()
            channel.setSound(sound, attrs)
            channel.enableVibration(true)
            // The pattern alternates off and on durations in milliseconds: wait 0, vibrate 400,
            // pause 200, vibrate 400.
            channel.vibrationPattern = longArrayOf(0, 400, 200, 400)
        } else {
            // Sound is set to null explicitly so the channel does not take the default
            // notification sound.
            channel.setSound(null, null)
        }
        manager.createNotificationChannel(channel)
        return id
    }

    private fun tsunamiChannel(): String {
        val id = "tsunami_alert_v1"
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Same rule as the earthquake channel: settings below apply only when this id is created
        // for the first time.
        if (manager.getNotificationChannel(id) != null) return id

        val channel = NotificationChannel(
            id,
            "津波警報・注意報",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            // Three 700 ms pulses separated by 250 ms pauses, longer than the earthquake pattern.
            vibrationPattern = longArrayOf(0, 700, 250, 700, 250, 700)
            val sound = android.net.Uri.parse("android.resource://${packageName}/${R.raw.bousai_alert_heavy_fixed_v5}")
            // USAGE_ALARM plays the sound as an alarm, unlike the earthquake channel's
            // USAGE_NOTIFICATION_EVENT.
            val attrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .build()
            setSound(sound, attrs)
        }
        manager.createNotificationChannel(channel)
        return id
    }
}
