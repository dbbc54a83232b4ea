/*
 * Calls BousaiFirebaseMessagingService directly under Robolectric. onMessageReceived gets data
 * maps built from pairs, and onNewToken runs with a real FirebaseApp whose installation is written
 * to disk beforehand. Notifications are read back from NotificationManager and their tap intents
 * from the shadow PendingIntent. Foreground alerts are counted as broadcasts carrying
 * EarthquakeMonitorRoute.ACTION_FOREGROUND, and the token test polls the stub server's recorded
 * registrations.
 */
package org.mellaza.bousai

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 13: BousaiFirebaseMessagingService turns data messages into notifications and registers new tokens. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    /**
     * One service per test, built on first use; Robolectric runs its onCreate.
     */
    private val service by lazy { Robolectric.buildService(BousaiFirebaseMessagingService::class.java).create().get() }

    /**
     * Each test starts with POST_NOTIFICATIONS granted.
     */
    @Before fun grant() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Wraps the pairs in a RemoteMessage with message id m1. Every value is a string, as in a data
     * message.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m1").setData(data.toMap()).build())

    /**
     * An earthquake message with every field set. occurred_at defaults to now, which keeps it
     * inside the age window.
     */
    private fun quake(id: String, code: Int, at: Instant = Instant.now()) = receive(
        "type" to "earthquake", "event_id" to id, "hypocenter" to "千葉県東方沖", "max_intensity_code" to "$code",
        "magnitude" to "5.2", "depth" to "30km", "occurred_at" to at.toString(), "intensities" to "[]", "official_url" to "", "revision" to "1")

    /**
     * Counts broadcasts that carry the foreground action.
     */
    private fun alerts() = shadowOf(context).broadcastIntents.count { it.action == EarthquakeMonitorRoute.ACTION_FOREGROUND }

    @Test
    fun earthquakeAtOrAboveThresholdAlertsOncePerFreshEvent() {
        // Code 2 is below the default threshold 3, so only e3 is posted, tagged earthquake: plus
        // its event id.
        quake("e2", 2)
        quake("e3", 3) // default threshold 3
        assertEquals(listOf("earthquake:e3"), manager.activeNotifications.map { it.tag })
        // The content intent carries the push, so EarthquakePush.from can rebuild it from the
        // saved intent.
        val tap = shadowOf(manager.activeNotifications[0].notification.contentIntent).savedIntent
        assertEquals("e3", EarthquakePush.from(tap)?.eventId)
        quake("e3", 3) // the same event again: no second alert
        quake("old", 7, Instant.now().minus(1, ChronoUnit.HOURS)) // outside the age window
        // commit writes synchronously, so the next messages see the new threshold 5: e4 is dropped
        // and e5 is posted.
        Screen.prefs.edit().putInt("earthquake_min_intensity", 5).commit()
        quake("e4", 4)
        quake("e5", 5)
        assertEquals(listOf("earthquake:e3", "earthquake:e5"), manager.activeNotifications.map { it.tag }.sorted())
        // Two foreground broadcasts match the two posted alerts; the repeat and the stale event
        // send none.
        assertEquals(2, alerts())
    }

    @Test
    fun tsunamiPostsAnAlarmAndOtherTypesAreDropped() {
        // A weather message and a message with no type post nothing.
        receive("type" to "weather", "event_id" to "w1")
        receive("event_id" to "n1")
        assertTrue(manager.activeNotifications.isEmpty())
        receive("type" to "tsunami", "event_id" to "t1", "title" to "津波警報", "body" to "高台へ避難してください", "official_url" to "https://www.jma.go.jp/t")
        // A tsunami message without title, body or URL still posts, with a fallback title and text
        // and no tsunami_url.
        receive("type" to "tsunami")
        val posted = shadowOf(manager).allNotifications
        // Every posted tsunami notification uses the alarm category.
        assertTrue(posted.all { it.category == Notification.CATEGORY_ALARM })
        assertEquals(setOf(listOf("津波警報", "高台へ避難してください", "tsunami", "https://www.jma.go.jp/t"),
            listOf("津波情報", "気象庁・自治体の最新情報を確認してください。", "tsunami", null)),
            posted.map { n ->
                val open = shadowOf(n.contentIntent).savedIntent
                listOf(shadowOf(n).contentTitle.toString(), shadowOf(n).contentText.toString(), open.getStringExtra("push_kind"), open.getStringExtra("tsunami_url"))
            }.toSet())
    }

    @Test
    fun newTokenIsRegisteredWithTheStoredThreshold() {
        StubServer.start()
        Screen.prefs.edit().putInt("earthquake_min_intensity", 5).commit()
        val options = FirebaseOptions.Builder().setApplicationId("1:123:android:abc").setProjectId("bousai-test")
            .setApiKey("AIza" + "x".repeat(35)).setGcmSenderId("123").build()
        // A registered installation (Status 3) with a live auth token: Firebase hands out its id without calling
        // firebaseinstallations.googleapis.com (a fresh id is generated locally, but then registered there).
        File(context.filesDir, "PersistedInstallation.${FirebaseApp.getPersistenceKey(FirebaseApp.DEFAULT_APP_NAME, options)}.json").writeText(
            JSONObject().put("Fid", "fid-test").put("Status", 3).put("AuthToken", "a").put("RefreshToken", "r")
                .put("TokenCreationEpochInSecs", System.currentTimeMillis() / 1000).put("ExpiresInSecs", 30L * 86400).toString())
        // The app is initialized after the installation file exists, so Firebase reads that id
        // instead of creating a new one.
        FirebaseApp.initializeApp(context, options)
        try {
            // A token unique to this run, so no earlier registration held by the stub server can
            // match.
            val token = "token-" + System.nanoTime()
            service.onNewToken(token)
            var registered: JSONObject? = null
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to ten seconds. Each pass runs the main looper's pending tasks, then
            // looks for the last registration carrying this token.
            while (registered == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                registered = StubServer.registrations().map(::JSONObject).lastOrNull { it.optString("token") == token }
                if (registered == null) Thread.sleep(20)
            }
            assertNotNull("no registration for $token in ${StubServer.registrations()}", registered)
            // The registration carries the stored threshold 5 and the installation id from the
            // file.
            assertEquals(5, registered!!.getInt("min_intensity_code"))
            assertEquals("fid-test", registered.getString("installation_id"))
        } finally {
            // Deleting the default app lets later tests initialize Firebase again.
            FirebaseApp.getInstance().delete()
        }
    }
}
