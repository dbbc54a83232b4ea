/*
 * Runs NotificationWorker synchronously against the stub server. Each test writes event rows to
 * the stub, calls doWork directly, and reads the Robolectric NotificationManager, where posts are
 * split by tag: region posts have no tag and nationwide earthquake posts start with "earthquake:".
 * The worker keeps state between runs, such as the notify and sound settings, the intensity
 * threshold and the ids it has already seen, so the order of runs within each test matters. After
 * each test the shipped events are restored.
 */
package org.mellaza.bousai

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 12: NotificationWorker's region notifications and its nationwide earthquake polling. */
@RunWith(AndroidJUnit4::class)
class WorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val nm = context.getSystemService(NotificationManager::class.java)
    /**
     * These are the preferences the worker reads, so edits here switch its behaviour between runs.
     */
    private val prefs = Screen.prefs

    /**
     * StubServer is one shared process, so without this reset the rows served here would leak into
     * later tests.
     */
    @After fun reset() { StubServer.resetEvents() }

    /**
     * doWork runs on the calling thread and returns its Result directly, skipping WorkManager
     * scheduling entirely.
     */
    private fun run(): Result = TestWorkerBuilder<NotificationWorker>(context, Executors.newSingleThreadExecutor()).build().doWork()
    private fun regionPosts() = nm.activeNotifications.filter { it.tag == null }
    private fun quakePosts() = nm.activeNotifications.filter { it.tag?.startsWith("earthquake:") == true }
    /**
     * Times use the +09:00 offset, so ago(30) is an ISO timestamp 30 minutes before now.
     */
    private fun ago(minutes: Long) = OffsetDateTime.now(ZoneOffset.ofHours(9)).minusMinutes(minutes).toString()

    /** A server event row; a nested earthquake object when [code] is given. */
    private fun event(id: String, areas: List<String>, severity: Int = 4, type: String = "earthquake", code: Int? = null, hypocenter: String = "東京湾", occurred: String = ago(1)) =
        JSONObject().put("id", id).put("event_type", type).put("severity", severity).put("title", "地震情報 $id")
            .put("summary", "概要 $id").put("published_at", ago(0)).put("areas", JSONArray(areas)).apply {
                // The nested event_id gets a "q-" prefix, so row "new" becomes q-new, which the
                // notification tag and the tap intent later carry.
                if (code != null) put("earthquake", JSONObject().put("event_id", "q-$id").put("hypocenter", hypocenter)
                    .put("max_intensity_code", code).put("magnitude", "5.0").put("depth", "10km").put("occurred_at", occurred))
            }

    /**
     * The whole served list is replaced, so each call must repeat every row that should still
     * exist.
     */
    private fun serve(vararg rows: JSONObject) = StubServer.setEvents(JSONArray(rows.toList()).toString())

    @Test
    fun regionEventsOfCurrentAndSavedAreasNotifyOnce() {
        // Touching the object starts the server and sets bousai.api before the worker makes its
        // first request.
        StubServer.start()
        prefs.edit().putString("current", Screen.region("13101", "東京都", "千代田区", 35.694, 139.7536))
            .putString("saved", Screen.region("13104", "東京都", "新宿区", 35.6938, 139.7036)).putBoolean("notify", false).commit()
        // There are four rows across both areas, but the expected outcome is exactly one post
        // naming each area.
        serve(event("a", listOf("13101"), code = 4), event("weak", listOf("13101"), severity = 2, code = 4),
            event("tsunami", listOf("13101"), type = "tsunami"), event("s", listOf("13104"), severity = 3, code = 3))
        // notify off: nothing is fetched or posted.
        assertEquals(Result.success(), run())
        assertEquals(0, nm.activeNotifications.size)

        prefs.edit().putBoolean("notify", true).commit()
        // The first run with notify on posts region events and records the nationwide earthquake
        // baseline.
        assertEquals(Result.success(), run())
        val titles = regionPosts().map { it.notification.extras.getCharSequence("android.title").toString() }.sorted()
        assertEquals(2, titles.size)
        assertEquals(1, titles.count { "千代田区" in it })
        assertEquals(1, titles.count { "新宿区" in it })
        // ensureChannel returns the channel id, so this compares against the sound-on channel.
        assertEquals(NotificationWorker.ensureChannel(context, true, null), regionPosts()[0].notification.channelId)
        // The first nationwide run only records a baseline.
        assertEquals(0, quakePosts().size)

        // Seen ids are kept: the same events are not notified again.
        nm.cancelAll()
        // The notifications were cancelled, so a second empty result shows that duplicates are
        // stopped by the stored seen ids rather than by active posts.
        assertEquals(Result.success(), run())
        assertEquals(0, nm.activeNotifications.size)

        // Sound off: a new event is posted on the silent channel.
        prefs.edit().putBoolean("sound_on", false).commit()
        // Only "b" is new here, which is why exactly one region post is expected.
        serve(event("a", listOf("13101"), code = 4), event("b", listOf("13101"), code = 5))
        assertEquals(Result.success(), run())
        val silent = regionPosts().single().notification
        assertEquals(NotificationWorker.ensureChannel(context, false, null), silent.channelId)
        // The silent channel has no sound set.
        assertEquals(null, nm.getNotificationChannel(silent.channelId).sound)

        // A failed request asks WorkManager to retry.
        StubServer.setEvents("not json")
        // An unparsable body makes the run return retry instead of success.
        assertEquals(Result.retry(), run())
    }

    @Test
    fun nationwideEarthquakesAlertAfterTheBaseline() {
        StubServer.start()
        // Grants the notification permission before this test expects any earthquake alert.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val old = event("old", listOf("04"), code = 5)
        serve(old)
        assertEquals(Result.success(), run())
        // The first run only establishes the baseline, so the old quake is never alerted.
        assertEquals(0, quakePosts().size)

        serve(old, event("new", listOf("08"), code = 4, hypocenter = "茨城県南部"),
            event("weak", listOf("08"), code = 2), event("stale", listOf("08"), code = 6, occurred = ago(30)))
        assertEquals(Result.success(), run())
        val post = quakePosts().single()
        assertEquals("earthquake:q-new", post.tag)
        assertEquals("🔔 震源：茨城県南部", post.notification.extras.getCharSequence("android.title").toString())
        // The shadow exposes the Intent that tapping the notification would send.
        val tap = shadowOf(post.notification.contentIntent).savedIntent
        assertEquals(EarthquakeMonitorRoute.ACTION_OPEN, tap.action)
        assertEquals("q-new", EarthquakePush.from(tap)?.eventId)

        // One alert per event id, even when the notification was dismissed; a quake once declined
        // (below the threshold) is seen and not alerted on a later poll.
        nm.cancelAll()
        // With the threshold lowered to 1 the weak quake would now qualify, so an empty result
        // shows that declined ids stay seen.
        prefs.edit().putInt("earthquake_min_intensity", 1).commit()
        assertEquals(Result.success(), run())
        assertEquals(0, quakePosts().size)
    }
}
