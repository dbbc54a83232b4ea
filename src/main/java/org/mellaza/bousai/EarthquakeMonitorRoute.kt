/*
 * Turns launch intents into requests to open the earthquake screen, and builds the intent that
 * notifications use to reopen it. consume reads the event from extras understood by
 * EarthquakePush.from, or, for a tapped Firebase message, from its raw string data keys. It then
 * strips the marker extras, so reading the same intent again no longer counts as a notification
 * tap. shouldOpen lets automatic opening happen only when both settings are on and the alert
 * policy accepts the event.
 */
package org.mellaza.bousai

import android.content.Context
import android.content.Intent
import android.net.Uri

internal object EarthquakeMonitorRoute {
    const val ACTION_OPEN = "org.mellaza.bousai.OPEN_EARTHQUAKE"
    const val ACTION_FOREGROUND = "org.mellaza.bousai.FOREGROUND_EARTHQUAKE"
    const val EXTRA_NOTIFICATION = "earthquake_from_notification"
    const val PREF_AUTO = "strong_motion_auto"

    data class OpenRequest(
        val event: EarthquakePush,
        val fromNotification: Boolean
    )

    fun consume(intent: Intent?): OpenRequest? {
        if (intent == null) return null
        /**
         * A tap counts only when the type is "earthquake" and either message-id key holds a
         * non-blank value.
         */
        val firebaseTap = intent.getStringExtra("type") == "earthquake" &&
            (intent.getStringExtra("google.message_id")
                ?.isNotBlank() == true ||
                intent.getStringExtra("message_id")
                    ?.isNotBlank() == true)
        val firebaseKeys = listOf(
            "event_id",
            "hypocenter",
            "max_intensity_code",
            "magnitude",
            "depth",
            "occurred_at",
            "intensities",
            "official_url",
            "revision"
        )
        /**
         * The raw Firebase keys are used only when the intent has no parsed event and was a tap;
         * otherwise there is no request.
         */
        val event = EarthquakePush.from(intent) ?: if (firebaseTap) {
            EarthquakePush.from(
                firebaseKeys.associateWith {
                    // A missing key becomes an empty string; for event_id that is rejected later
                    // by the policy.
                    intent.getStringExtra(it).orEmpty()
                }
            )
        } else return null
        /**
         * This is evaluated as (ACTION_OPEN and the extra set) or a Firebase tap.
         */
        val fromNotification =
            intent.action == ACTION_OPEN &&
                intent.getBooleanExtra(
                    EXTRA_NOTIFICATION,
                    false
                ) ||
                firebaseTap
        /**
         * A missing extra gives false, because a null String compared with equals is never equal.
         */
        val cancelled = intent.getStringExtra("cancelled")
            .equals("true", ignoreCase = true)

        intent.removeExtra("push_kind")
        intent.removeExtra(EXTRA_NOTIFICATION)
        if (firebaseTap) {
            intent.removeExtra("type")
            firebaseKeys.forEach(intent::removeExtra)
        }
        /**
         * Cancelled events still have their extras stripped before null is returned.
         */
        return if (cancelled) null else OpenRequest(
            event,
            fromNotification
        )
    }

    fun shouldOpen(
        event: EarthquakePush,
        enabled: Boolean,
        notify: Boolean,
        threshold: Int,
        now: Long
    ) = enabled && notify &&
        EarthquakeAlertPolicy.eligible(event, threshold, now)

    /**
     * The data URI carries the encoded event id, so intents for different events are not equal
     * under Intent.filterEquals. CLEAR_TOP with SINGLE_TOP hands the intent to an existing
     * MainActivity at the top instead of stacking a new one.
     */
    fun notificationIntent(
        context: Context,
        event: EarthquakePush
    ) = event.putInto(
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .setData(
                Uri.parse(
                    "bousai://earthquake/${Uri.encode(event.eventId)}"
                )
            )
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(EXTRA_NOTIFICATION, true)
    )
}
