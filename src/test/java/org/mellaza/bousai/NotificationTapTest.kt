/*
 * Checks that MainActivity opens an event dialog from its launch intent once, and not again after
 * recreate. Three intents are tried: one from EarthquakeMonitorRoute.notificationIntent, a tapped
 * Firebase message with earthquake extras, and a plain event_id. The plain event_id opens its
 * event after the current area refreshes. Dialog content is matched by substring in the unmerged
 * semantics tree below a dialog node.
 */
package org.mellaza.bousai

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 14: a notification's intent opens the earthquake dialog once; the worker's event_id opens that event. */
@RunWith(AndroidJUnit4::class)
class NotificationTapTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val close = MainActivity.translate("ja", "close")
    private val chiyoda = Screen.region("13101", "東京都", "千代田区", 35.694, 139.7536)
    private val fire = "千代田区で大規模な火災が発生しています"

    /**
     * True when any node inside a dialog contains the text. The unmerged tree lets a single Text
     * inside a merged row match.
     */
    private fun dialogShows(text: String) = compose.onAllNodes(hasAnyAncestor(isDialog()) and hasText(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun notificationIntentOpensTheEarthquakeDialogOnce() {
        // Code 6 shows as 5強, and the per-area codes in the intensities JSON show as 震度5強 and 震度3.
        val quake = EarthquakePush("eq-tap-1", "千葉県東方沖", 6, "5.8", "40km", "2025-03-02T10:00:00+09:00",
            """[{"area":"千葉県北東部","intensity_code":6},{"area":"東京都２３区","intensity_code":3}]""", "", "1")
        val scenario = Screen.launch(intent = EarthquakeMonitorRoute.notificationIntent(Screen.context, quake))
        compose.waitUntil(10_000) { dialogShows("地震情報") }
        listOf("震源地：千葉県東方沖", "最大震度：5強", "千葉県北東部：震度5強", "東京都２３区：震度3").forEach { assertTrue(it, dialogShows(it)) }
        compose.click("強震モニタ")
        val app = shadowOf(Screen.context as Application)
        // Every recorded activity start is drained until one views the monitor page.
        assertTrue(generateSequence { app.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.dataString == "https://www.k01s.bosai.go.jp/seis/" })
        compose.click(close)
        compose.waitForIdle()
        assertFalse("closed", dialogShows("地震情報"))
        scenario.recreate() // the same intent again: its marker extras were consumed
        compose.waitForIdle()
        assertFalse("reopened", dialogShows("地震情報"))
    }

    @Test
    fun tappedFirebaseMessageOpensTheDialogOnlyWithAMessageId() {
        // The extras mirror a tapped data message. Without google.message_id the app does not open
        // the dialog.
        fun firebase(messageId: String?) = Intent(Screen.context, MainActivity::class.java).putExtra("type", "earthquake")
            .putExtra("event_id", "eq-tap-2").putExtra("hypocenter", "石川県能登地方").putExtra("max_intensity_code", "9")
            .apply { if (messageId != null) putExtra("google.message_id", messageId) }
        Screen.launch(intent = firebase(null)).use {
            compose.waitForIdle()
            assertFalse("opened without a message id", dialogShows("石川県能登地方"))
        }
        Screen.launch(intent = firebase("0:1700000000%abc")).use {
            compose.waitUntil(10_000) { dialogShows("震源地：石川県能登地方") }
            // The string extra "9" shows as 最大震度：7.
            assertTrue(dialogShows("最大震度：7"))
        }
    }

    @Test
    fun workerEventIdOpensThatEventAfterTheRefreshOnce() {
        // The intent carries only event_id. The dialog appears once the stored Chiyoda area has
        // been refreshed and that event is found.
        val scenario = Screen.launch("current" to chiyoda, intent = Intent(Screen.context, MainActivity::class.java).putExtra("event_id", "lf-20250226-01"))
        compose.waitUntil(10_000) { dialogShows(fire) }
        compose.click(close)
        scenario.recreate() // refreshes again with the same intent: the id was used up
        compose.waitForText(fire) // the current card's row, published together with any detail
        compose.waitForIdle()
        assertFalse("reopened", dialogShows(fire))
    }
}
