/*
 * Launches MainActivity through Screen against the stub server and covers five areas: the language
 * menu, the nationwide list and its event dialog, the monitor WebView's URL filter, the safety
 * notice with its reference links, and the legal pages in Korean. Links are checked by reading the
 * activity starts Robolectric recorded on the application, so nothing is actually opened. Two
 * tests seed "current" with Chiyoda so the list has an area.
 */
package org.mellaza.bousai

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3, 8, 9 and 11: language, nationwide list, monitor, notices and legal pages. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A preferences pair built with Screen.region, passed to Screen.launch to store a current area
     * before start.
     */
    private val chiyoda = "current" to Screen.region("13101", "東京都", "千代田区", 35.694, 139.7536)


    /**
     * Takes the oldest activity start recorded on the application off Robolectric's queue, so each
     * call sees the next one.
     */
    private fun nextStarted(): Intent = shadowOf(Screen.context as android.app.Application).nextStartedActivity

    /**
     * Waits for the text, then scrolls the first clickable match into view and clicks it by touch,
     * unlike Screen's click.
     */
    private fun clickScrolled(text: String) {
        compose.waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    @Test
    fun languageMenuSwitchesEveryTextAndIsKeptOnRestart() {
        // Waiting for a nationwide row first means the screen has loaded before the menu, labelled
        // with the code ja, is opened.
        Screen.launch(chiyoda).use {
            compose.waitForText("噴火警報 桜島")
            compose.onNodeWithText("ja").performClick()
            compose.onNodeWithText("English").performClick()
            compose.waitForText("Disaster Information")
            listOf("Nationwide disaster and warning information", "Nearby evacuation sites", "Notification settings", "Terms of Use", "Volcano")
                .forEach { compose.waitForText(it) }
            assertEquals("en", Screen.prefs.getString("lang", null))
        }
        // The second launch must come up in English from the stored lang; the final click opens
        // the menu, which is now labelled en.
        Screen.launch().use { compose.waitForText("Disaster Information"); compose.onNodeWithText("en").performClick() }
    }

    @Test
    fun nationwideRowOpensTheEventDialogAndItsOfficialPage() {
        Screen.launch(chiyoda)
        compose.waitForText("噴火警報 桜島")
        // Several 公式 buttons exist, so the one next to the 噴火警報 桜島 row is picked by its sibling.
        compose.onAllNodes(hasText("公式") and hasAnySibling(hasText("噴火警報 桜島")))[0].performScrollTo().performClick()
        compose.waitForText("発表: 2025-02-25T11:00:00+09:00")
        // Matching inside the dialog keeps an identical text outside it from being clicked.
        compose.onNode(hasText("公式原文・詳細") and hasAnyAncestor(isDialog())).performClick()
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.jma.go.jp/bosai/map.html#contents=volcano", intent.dataString)
    }

    @Test
    fun strongMotionMonitorStaysOnBosaiOverHttps() {
        val scenario = Screen.launch()
        compose.waitForText("強震モニタ")
        // The WebView is found by walking the view tree from the decor view, and its last loaded
        // URL must be the monitor page.
        scenario.onActivity { activity ->
            val web = find(activity.window.decorView) as WebView
            assertEquals("https://www.k01s.bosai.go.jp/seis/", shadowOf(web).lastLoadedUrl)
            // True from shouldOverrideUrlLoading means the WebView does not load the URL itself.
            // Only https pages on the monitor's own hosts stay inside it; plain http, the parent
            // domain and an unrelated host are refused.
            fun refused(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, request(url))
            assertFalse(refused("https://www.k01s.bosai.go.jp/seis/page"))
            assertFalse(refused("https://www.kyoshin.bosai.go.jp/"))
            assertTrue(refused("http://www.k01s.bosai.go.jp/seis/"))
            assertTrue(refused("https://bosai.go.jp/"))
            assertTrue(refused("https://example.com/"))
        }
    }

    @Test
    fun safetyNoticeAndReferenceLinks() {
        Screen.launch()
        compose.waitForText("このアプリは防災情報を提供するもので、安全を保証するものではありません。")
        compose.waitForText("JTWCの Z 表記はUTC")
        clickScrolled("米軍 JTWC 台風情報（公式）")
        assertEquals("https://www.metoc.navy.mil/jtwc/jtwc.html", nextStarted().dataString)
    }

    @Test
    fun legalPagesAndSourcesOpenInTheChosenLanguage() {
        Screen.launch("lang" to "ko")
        clickScrolled("이용약관")
        compose.waitForText(legalDocument("terms", "ko").title)
        compose.onNodeWithText("닫기").performClick()
        clickScrolled("문의·오류 정보 신고")
        // The contact address starts a SENDTO intent with a mailto URI.
        compose.onNodeWithText("info@mail.example").performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:info@mail.example"), mail.data)
        compose.onNodeWithText("닫기").performClick()
        // The second clickable 정보 출처 node opens the sources page, whose first section heading must
        // appear.
        compose.onAllNodes(hasText("정보 출처") and hasClickAction())[1].performScrollTo().performClick()
        compose.waitForText(legalDocument("sources", "ko").sections.first().first)
    }

    /**
     * Depth-first search that returns the first WebView, or null when the tree has none.
     */
    private fun find(v: View): View? = if (v is WebView) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * A minimal main-frame GET request with a gesture, enough for shouldOverrideUrlLoading to read
     * its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
