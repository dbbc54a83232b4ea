package org.mellaza.bousai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/** Test helpers: start the app against the stub server, wait for texts, and pick an area. */
object Screen {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("bousai", Context.MODE_PRIVATE)

    /** Stores the given preferences, then launches MainActivity as the launcher would, or with [intent]. */
    fun launch(vararg stored: Pair<String, Any>, intent: Intent? = null): ActivityScenario<MainActivity> {
        StubServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val edit = prefs.edit()
        stored.forEach { (k, v) -> when (v) { is Boolean -> edit.putBoolean(k, v); is Int -> edit.putInt(k, v); else -> edit.putString(k, v.toString()) } }
        edit.commit()
        return if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }

    fun region(code: String, prefecture: String, name: String, lat: Double, lon: Double) = regionJson(Region(code, code.take(2), prefecture, name, lat, lon))
}

fun ComposeTestRule.texts(): List<String> = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Waits (the app fetches on its own threads) until a node shows text containing [text]. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) = waitUntil(timeout) {
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.click(text: String) {
    waitUntil(10_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    // The click action, not a touch: a node may lie outside Robolectric's small window.
    onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
}

/** Picks a prefecture, then a municipality, in the open area picker, as a user would. */
fun ComposeTestRule.pickArea(lang: String, prefecture: String, municipality: String) {
    val area = MainActivity.translate(lang, "area")
    click(area)
    click(prefecture)
    click(area)
    click(municipality)
    mainClock.advanceTimeBy(200)
}
