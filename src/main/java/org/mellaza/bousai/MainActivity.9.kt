package org.mellaza.bousai

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    // On Android 13+ the setting is only stored once the notification permission has been granted.
    private fun onNotifyToggle(activity: MainActivity, np: ManagedActivityResultLauncher<String, Boolean>, prefs: SharedPreferences, notifyOn: MutableState<Boolean>, v: Boolean) {
        // Switching off, or running below API 33, writes the preference straight away with no
        // permission check.
        if (v && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) np.launch(Manifest.permission.POST_NOTIFICATIONS) else { setNotifyOn(notifyOn,v); prefs.edit().putBoolean("notify",v).apply() }
    }
    private fun readIntensityMenu(intensityMenu: MutableState<Boolean>): Boolean = intensityMenu.value
    private fun setIntensityMenu(intensityMenu: MutableState<Boolean>, z: Boolean) { intensityMenu.value = z }
    private fun openIntensityMenu(intensityMenu: MutableState<Boolean>) = setIntensityMenu(intensityMenu,true)
    @Composable private fun RowScope.IntensityButtonLabel(minIntensity: MutableIntState) = Text("\u9707\u5ea6${intensityLabel(readMinIntensity(minIntensity))}\u4ee5\u4e0a")
    private fun closeIntensityMenu(intensityMenu: MutableState<Boolean>) = setIntensityMenu(intensityMenu,false)
    /**
     * There is one item per level from 1 to 9. The click lambda is remembered per level and
     * activity, so recomposition reuses it. A click saves the level, closes the menu and passes
     * the level to FirebasePushManager.
     */
    @Composable private fun ColumnScope.intensityMenuItems(activity: MainActivity, minIntensity: MutableIntState, intensityMenu: MutableState<Boolean>) { for(i in 1..9){ val onClick = remember(i,activity){{ setMinIntensity(minIntensity,i); setIntensityMenu(intensityMenu,false); FirebasePushManager.updateThreshold(activity,i) }}; DropdownMenuItem(text={Text("\u9707\u5ea6${intensityLabel(i)}\u4ee5\u4e0a")},onClick=onClick) } }
    /**
     * The channel is rebuilt with the current sound URI so that it follows the toggle.
     */
    private fun onSoundToggle(prefs: SharedPreferences, activity: MainActivity, soundOn: MutableState<Boolean>, soundUri: MutableState<String>, v: Boolean) { setSoundOn(soundOn,v); prefs.edit().putBoolean("sound_on",v).apply(); NotificationWorker.ensureChannel(activity,v,readSoundUri(soundUri)) }
    // "app_v5" is not a ringtone URI, so nothing is preselected for it.
    private fun launchRingtonePicker(soundPicker: ManagedActivityResultLauncher<Intent, *>, soundUri: MutableState<String>) { val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, readSoundUri(soundUri).takeUnless{it=="app_v5"}?.let(Uri::parse)); soundPicker.launch(i) }
    @Composable private fun RowScope.SoundButtonLabel(labels: List<String>) = Text(labels[1])
    private fun launchSoundFilePicker(soundFilePicker: ManagedActivityResultLauncher<Array<String>, *>) = soundFilePicker.launch(arrayOf("audio/*"))
    @Composable private fun RowScope.SoundFileButtonLabel(labels: List<String>) = Text(labels[2])
    // Pressing again while the sound is playing stops the preview.
    private fun previewSound(preview: AudioPreviewController, previewing: MutableState<String?>, soundUri: MutableState<String>, activity: MainActivity) { val wasPlaying = readPreviewing(previewing)=="sound"; preview.stop(); if (wasPlaying) setPreviewing(previewing,null) else { setPreviewing(previewing,"sound"); runCatching { preview.playSound(readSoundUri(soundUri)) { activity.runOnUiThread { setPreviewing(previewing,null) } } }.onFailure { setPreviewing(previewing,null) } } }
    /**
     * Label 9 is shown while this sound is previewing, otherwise label 8.
     */
    @Composable private fun RowScope.SoundPreviewLabel(labels: List<String>, previewing: MutableState<String?>) = Text(labels[if (readPreviewing(previewing)=="sound") 9 else 8])
    /**
     * The previous URI is released before it is overwritten with "app_v5"; after the overwrite the
     * old URI can no longer be reached. The stored "sound_uri" is then written and "sound_name"
     * removed in one edit.
     */
    private fun resetSound(preview: AudioPreviewController, activity: MainActivity, prefs: SharedPreferences, previewing: MutableState<String?>, soundUri: MutableState<String>, soundName: MutableState<String?>) { preview.stop(); setPreviewing(previewing,null); releasePersisted(activity,readSoundUri(soundUri)); setSoundUri(soundUri,"app_v5"); setSoundName(soundName,null); prefs.edit().putString("sound_uri",readSoundUri(soundUri)).remove("sound_name").apply(); NotificationWorker.ensureChannel(activity,true,readSoundUri(soundUri)) }
    @Composable private fun RowScope.SoundResetLabel(labels: List<String>) = Text(labels[3])
    /**
     * Unlike the sound toggle, this changes only the preference and leaves the notification
     * channel alone.
     */
    private fun onVoiceToggle(prefs: SharedPreferences, voiceOn: MutableState<Boolean>, v: Boolean) { setVoiceOn(voiceOn,v); prefs.edit().putBoolean("voice_guidance",v).apply() }
    private fun launchVoiceFilePicker(voiceFilePicker: ManagedActivityResultLauncher<Array<String>, *>) = voiceFilePicker.launch(arrayOf("audio/*"))
    @Composable private fun RowScope.VoiceFileButtonLabel(labels: List<String>) = Text(labels[12])
    // Pressing again while the voice is playing stops the preview.
    private fun previewVoice(preview: AudioPreviewController, previewing: MutableState<String?>, voiceUri: MutableState<String?>, lang: MutableState<String>, activity: MainActivity) { val wasPlaying = readPreviewing(previewing)=="voice"; preview.stop(); if (wasPlaying) setPreviewing(previewing,null) else { setPreviewing(previewing,"voice"); runCatching { preview.playVoice(readVoiceUri(voiceUri),readLang(lang)) { activity.runOnUiThread { setPreviewing(previewing,null) } } }.onFailure { setPreviewing(previewing,null) } } }
}
