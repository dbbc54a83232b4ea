package org.mellaza.bousai

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Job 10: the notification settings section, walked through MainActivity's screen. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The screen is taller than Robolectric's window, so nodes are clicked through their semantics action.
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    // Switches in screen order: notify, sound, voice.
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i]
    private val prefs get() = Screen.prefs

    @Test
    fun settingsSectionSavesEachChoiceAndKeepsItAfterRestart() {
        val context = Screen.context
        val nm = context.getSystemService(NotificationManager::class.java)
        var scenario = Screen.launch()

        // Notify: the start-up POST_NOTIFICATIONS request is refused → off; switching on asks again, a grant saves it.
        // The system's request screen answers through the activity result of the permission request.
        fun answerPermission(result: Int) = scenario.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), req.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent(req.intent).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        }
        answerPermission(PackageManager.PERMISSION_DENIED)
        switch(0).assertIsOff()
        assertFalse(prefs.getBoolean("notify", true))
        switch(0).performSemanticsAction(SemanticsActions.OnClick)
        assertFalse(prefs.getBoolean("notify", true))
        answerPermission(PackageManager.PERMISSION_GRANTED)
        switch(0).assertIsOn()
        assertTrue(prefs.getBoolean("notify", false))

        // Preview of the bundled sound: the button turns into "■ 停止", a second press stops it.
        val appSound = Uri.parse("android.resource://${context.packageName}/${R.raw.bousai_alert_heavy_fixed_v5}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, appSound), ShadowMediaPlayer.MediaInfo(60_000, 0))
        tap("▶ 試し聞き")
        compose.waitForText("■ 停止")
        tap("■ 停止")
        compose.waitUntil(5_000) { "■ 停止" !in compose.texts() }

        // Sound off → saved, and the silent channel exists.
        switch(1).performSemanticsAction(SemanticsActions.OnClick)
        switch(1).assertIsOff()
        assertFalse(prefs.getBoolean("sound_on", true))
        assertNotNull(nm.getNotificationChannel("important_earthquakes_silent_v2"))

        // Device ringtone picker → the picked URI is saved and gets a channel of its own with that sound.
        val picked = Uri.parse("content://settings/system/notification_sound")
        tap("端末の通知音を選ぶ")
        scenario.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, req.intent.action)
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        }
        compose.waitForIdle()
        assertEquals(picked.toString(), prefs.getString("sound_uri", null))
        val name = prefs.getString("sound_name", null)!!
        compose.waitForText("防災情報 通知音（$name）")
        assertEquals(picked, nm.notificationChannels.single { it.id.startsWith("important_disasters_custom_") }.sound)

        // Nationwide threshold menu.
        tap("震度3以上")
        tap("震度5強以上")
        compose.waitForIdle()
        assertEquals(6, prefs.getInt("earthquake_min_intensity", 0))

        // Voice guidance on.
        switch(2).performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(prefs.getBoolean("voice_guidance", false))

        // Reset brings the bundled sound back.
        tap("デフォルトに戻す")
        compose.waitForText("防災情報 通知音（デフォルト）")
        assertEquals("app_v5", prefs.getString("sound_uri", null))
        assertNull(prefs.getString("sound_name", null))

        // Preview volume slider.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        compose.waitForText("試聴音量（確認用）　80%")
        assertEquals(0.8f, prefs.getFloat("preview_volume", 0f), 0.001f)

        // The system notification settings of this app.
        tap("通知音量を設定")
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
            assertEquals(a.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }

        // After a restart the screen reads the choices back.
        scenario.close()
        scenario = Screen.launch()
        switch(1).assertIsOff()
        compose.waitForText("震度5強以上")
        switch(2).assertIsOn()
    }
}
