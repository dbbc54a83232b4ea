/*
 * Drives the shelter search screen through Compose semantics under Robolectric. Each test launches
 * Screen with optional coordinate and region extras, taps the 大規模火災 chip and the search button,
 * then waits for text because results arrive asynchronously. The first test checks the filtered
 * site names, their distance order and the view intent from the route button. The second covers a
 * launch without coordinates and a launch whose bousai.api property points at an unreachable
 * address.
 */
package org.mellaza.bousai

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 7: hazard chips, search, the found sites in distance order, the route button; denied and failure. */
@RunWith(AndroidJUnit4::class)
class ShelterTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Only nodes that carry both the text and a click action match, so the same label shown as
     * plain text is never tapped; index 0 takes the first such node, and OnClick is invoked
     * directly instead of injecting a touch.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Each result card has one line with this prefix, so an empty list means no cards were
     * rendered.
     */
    private fun distances() = compose.texts().filter { it.startsWith("距離: ") }

    @Test
    fun searchListsNearestFittingSitesAndOpensRoute() {
        val scenario = Screen.launch("gps_lat" to "35.694", "gps_lon" to "139.7536",
            "current" to Screen.region("13101", "東京都", "千代田区", 35.694, 139.7536))
        tap("大規模火災")
        tap("検索")
        compose.waitForText("北の丸公園")
        // Only large_fire sites (西新宿小学校 is nearer than 勾当台公園 but has no large_fire), nearest first.
        val names = compose.texts().filter { it in listOf("北の丸公園", "九段小学校", "新宿中央公園", "西新宿小学校", "勾当台公園", "扇町公園", "大仙公園") }
        assertEquals(listOf("北の丸公園", "九段小学校", "新宿中央公園", "勾当台公園", "扇町公園", "大仙公園"), names)
        val d = distances()
        assertEquals("距離: 0.46 km · 対応災害: 大規模火災", d[0])
        // The distance is cut out of the card text, for example "距離: 0.46 km · 対応災害: 大規模火災"
        // becomes 0.46.
        val km = d.map { it.removePrefix("距離: ").substringBefore(" km").toDouble() }
        // Equality with the sorted copy proves the cards are in non-decreasing distance order.
        assertEquals(km.sorted(), km)
        assertTrue(compose.texts().contains("東京都 千代田区 東京都千代田区北の丸公園1"))

        // tap takes the first route button, so the intent belongs to the first card, 北の丸公園.
        tap("Google Mapsで経路を見る")
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://www.google.com/maps/dir/?api=1&destination=35.6905,139.7508", started.dataString)
        }
    }

    @Test
    fun withoutCoordinatesDeniedAndFailedRequestShowsFailure() {
        val denied = "位置情報が許可されませんでした。手動選択で利用できます"
        // use closes the scenario after the block, so the second launch starts fresh.
        Screen.launch().use {
            tap("検索")
            compose.waitForText(denied)
            // Idling lets any late recomposition finish before the test asserts that no cards
            // appear.
            compose.waitForIdle()
            assertTrue(distances().isEmpty())
            assertTrue(compose.texts().contains(denied))
        }

        // A request that cannot reach the server shows the failure text and no cards.
        val api = System.getProperty("bousai.api")
        System.setProperty("bousai.api", "http://127.0.0.1:1")
        try {
            Screen.launch("gps_lat" to "35.694", "gps_lon" to "139.7536")
            tap("検索")
            compose.waitForText("災害情報の取得に失敗しました")
            assertTrue(distances().isEmpty())
        } finally {
            // Restoring the property in finally keeps later tests pointed at the stub server even
            // when an assertion fails.
            System.setProperty("bousai.api", api)
        }
    }
}
