/*
 * Renders the settings panel as one composable extension on a column inside the activity, reading
 * and writing state objects that the caller owns and passes in. Each control updates its state
 * object and persists the same value to SharedPreferences at once, so the screen and stored
 * settings stay in step without a separate save step. File and media pickers, the notification
 * permission request, and audio preview are started through launchers and an
 * AudioPreviewController that are passed in, and their results are handled outside this function.
 * Labels come from the lang state, and most of them are looked up by fixed index in the soundUi
 * list for that language.
 */
package org.mellaza.bousai

import android.Manifest
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Settings section content: notification switch, nationwide earthquake push
 * threshold, sound and voice settings, preview volume and the legal links.
 */
class MainActivity : ComponentActivity() {

    /**
     * Requires lang.value to be a key of soundUi and of the disclaimer map below, because both
     * lookups use !! and throw on a missing key; soundUi's list must also hold at least 15
     * entries, since index 14 is read.
     */
    @Composable
    internal fun ColumnScope.SectionContent(
        np: ManagedActivityResultLauncher<String, Boolean>,
        notifyOn: MutableState<Boolean>,
        minIntensity: MutableIntState,
        soundOn: MutableState<Boolean>,
        soundUri: MutableState<String>,
        soundName: MutableState<String?>,
        soundPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
        soundFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
        previewing: MutableState<Boolean>,
        voiceOn: MutableState<Boolean>,
        voiceUri: MutableState<String>,
        voiceName: MutableState<String?>,
        voiceFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
        previewVolume: MutableFloatState,
        preview: AudioPreviewController,
        prefs: SharedPreferences,
        lang: MutableState<String>,
        legalPage: MutableState<Int?>,
    ) {
        val u = soundUi[lang.value]!!
        // Turning the switch on sets the state and stores true, then on API 33 and above requests
        // POST_NOTIFICATIONS through np. The switch stays on whatever the permission request
        // returns here. Turning it off stores false and clears the state.
        Row { Text(t(lang, "notify"), Modifier.weight(1f)); Switch(notifyOn.value, { if (it) { notifyOn.value = true; prefs.edit().putBoolean("notify_enabled", true).apply(); if (Build.VERSION.SDK_INT >= 33) np.launch(Manifest.permission.POST_NOTIFICATIONS) } else { prefs.edit().putBoolean("notify_enabled", false).apply(); notifyOn.value = false } }) }
        Text(if (notifyOn.value) "ON (15 min minimum)" else "OFF", style = MaterialTheme.typography.bodySmall)

        // Notification disclaimer keyed by the same language codes as lang; only these five codes
        // are present.
        val n = mapOf(
            "ja" to "通知は通信・端末設定・省電力・OS・情報源等の状況により遅延または届かない場合があります。通知だけを避難判断の手段にしないでください。",
            "en" to "Notifications may be delayed or not arrive because of network, device, power-saving, OS or source conditions. Do not rely on notifications alone.", "zh-CN" to "通知可能因网络、设备、省电、系统或信息来源等情况而延迟或未送达。请勿只依赖通知。", "zh-TW" to "通知可能因網路、裝置、省電、系統或資訊來源等情況而延遲或未送達。請勿只依賴通知。", "ko" to "통신, 기기 설정, 절전, OS 또는 정보 출처 상황에 따라 알림이 늦거나 오지 않을 수 있습니다. 알림에만 의존하지 마세요.")
        Text(n[lang.value]!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Text("全国地震プッシュ通知", style = MaterialTheme.typography.titleMedium)
        Text("通知する全国最大震度：震度${intensityLabel(minIntensity.intValue)}以上")
        // Menu open flag is local remembered state, so it is not persisted and resets if the
        // composable leaves composition.
        var intExpand by remember { mutableStateOf(false) }
        // Offers levels 0 through 8 as indices for intensityLabel. Picking one updates the shared
        // state, stores it under "min_intensity" and closes the menu.
        Box { OutlinedButton({ intExpand = true }) { Text(intensityLabel(minIntensity.intValue)) }; DropdownMenu(intExpand, { intExpand = false }) { listOf(0,1,2,3,4,5,6,7,8).forEach { i -> DropdownMenuItem({ Text(intensityLabel(i)) }, { minIntensity.intValue = i; prefs.edit().putInt("min_intensity", i).apply(); intExpand = false }) } } }
        Text(if (FirebasePushManager.configured(this@MainActivity)) "FCM接続設定済み" else "Firebase設定待ち（google-services.jsonをappへ配置）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Row { Text(u[0], Modifier.weight(1f)); Switch(soundOn.value, { soundOn.value = it; prefs.edit().putBoolean("sound_enabled", it).apply() }) }
        // "app_v5" marks the built-in sound. Any other value is treated as a URI string: the
        // stored display name is shown, or, when it is null, a name looked up from the parsed URI
        // with documentName.
        Text(if (soundUri.value == "app_v5") u[5] else "${u[13]}（${soundName.value ?: documentName(this@MainActivity, Uri.parse(soundUri.value))}）", style = MaterialTheme.typography.bodySmall)
        if (soundOn.value) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { OutlinedButton({ soundPicker.launch(arrayOf("audio/*")) }, Modifier.fillMaxWidth()) { Text(u[2]) }; OutlinedButton({ soundFilePicker.launch(arrayOf("audio/*")) }, Modifier.fillMaxWidth()) { Text(u[3]) } }
            // togglePreview returns the new playing flag, which is copied into previewing. The
            // reset button goes back to "app_v5" and writes a null name, which removes that
            // preference key.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button({ previewing.value = preview.togglePreview(soundUri.value) }) { Text(u[4]) }; TextButton({ soundUri.value = "app_v5"; prefs.edit().putString("selected_sound_uri", "app_v5").putString("selected_sound_name", null).apply(); soundName.value = null }) { Text(u[12]) } }
        }
        HorizontalDivider()
        Row { Text(u[6], Modifier.weight(1f)); Switch(voiceOn.value, { voiceOn.value = it; prefs.edit().putBoolean("voice_enabled", it).apply() }) }
        // Same display rule as the sound line, with "tts_default" as the marker for the default
        // voice.
        Text(if (voiceUri.value == "tts_default") u[7] else "${u[14]}（${voiceName.value ?: documentName(this@MainActivity, Uri.parse(voiceUri.value))}）", style = MaterialTheme.typography.bodySmall)
        if (voiceOn.value) {
            OutlinedButton({ voiceFilePicker.launch(arrayOf("audio/*")) }) { Text(u[8]) }
            // Voice preview also passes the language code, unlike the sound preview. The reset
            // button restores "tts_default" and clears the saved name.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button({ previewing.value = preview.togglePreview(voiceUri.value, lang.value) }) { Text(u[9]) }; TextButton({ voiceUri.value = "tts_default"; voiceName.value = null; prefs.edit().putString("selected_voice_uri", "tts_default").putString("selected_voice_name", null).apply() }) { Text(u[12]) } }
        }
        HorizontalDivider()
        // The slider range is 0 to 1 and the label truncates to a percent, so 0.379 shows as 37%.
        // Each change updates the state, the live preview volume and the PREF_VOL preference, so
        // dragging writes the preference many times.
        Text("${u[10]}　${(previewVolume.floatValue * 100).toInt()}%"); Slider(previewVolume.floatValue, { previewVolume.floatValue = it; preview.volume = it; prefs.edit().putFloat(AudioPreviewController.PREF_VOL, it).apply() }, valueRange = 0f..1f); Text(u[11], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); TextButton({ previewing.value = preview.togglePreview("app_v5") }) { Text("") }
        HorizontalDivider()
        // Only the first four legal labels become buttons. Each one stores its index, 0 to 3, in
        // legalPage.
        legalLabels(lang.value).take(4).forEachIndexed { index, label -> TextButton({ legalPage.value = index }) { Text(label) } }
        TextButton({ legalPage.value = null }) { Text("") }
    }
}
