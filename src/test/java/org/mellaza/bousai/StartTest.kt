package org.mellaza.bousai

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the start schedules polling, creates the notification channel and shows App(). */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheTitleAndSchedulesPolling() {
        Screen.launch()
        compose.onNodeWithText("防災情報").assertIsDisplayed()
        compose.onNodeWithText("ja").assertIsDisplayed()
        // No area is stored yet: the screen asks for one instead of fetching.
        compose.waitForText("地域を選択")
        val work = WorkManager.getInstance(Screen.context).getWorkInfosForUniqueWork("disaster-poll-jitter-v1").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertNotNull(Screen.context.getSystemService(NotificationManager::class.java).getNotificationChannel("important_earthquakes_v6"))
    }
}
