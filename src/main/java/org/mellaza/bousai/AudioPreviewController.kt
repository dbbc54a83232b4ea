/*
 * Plays a short preview, either an alert sound through MediaPlayer or a spoken sentence through
 * TextToSpeech. At most one player and one engine are held at a time, because each play call
 * begins with stop, so a new preview cuts off the one before. stop releases both and is called on
 * completion, on error and on a failed start, always before onFinished runs. One stored volume
 * applies to both paths.
 */
package org.mellaza.bousai

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class AudioPreviewController(private val context: Context) {
  private var player: MediaPlayer? = null
  private var tts: TextToSpeech? = null
  /**
   * Kept between 0 and 1. It is read when a preview starts.
   */
  private var volume = 0.30f

  fun setVolume(value: Float) {
    // For example, 1.5 is stored as 1.0. Only a running MediaPlayer picks up the change; a running
    // speech keeps its start volume.
    volume = value.coerceIn(0f, 1f)
    player?.setVolume(volume, volume)
  }

  fun playSound(uri: String?, onFinished: () -> Unit) {
    stop()
    val source = when {
      // A null or blank URI, or the marker "app_v5", selects the bundled raw sound.
      uri.isNullOrBlank() || uri == "app_v5" ->
        Uri.parse("android.resource://${context.packageName}/${R.raw.bousai_alert_heavy_fixed_v5}")
      else -> Uri.parse(uri)
    }
    try {
      MediaPlayer().apply {
        // Stored before the setup, so the catch below can release it through stop().
        player = this
        setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        setDataSource(context, source)
        setVolume(volume, volume)
        // Calling stop before onFinished lets the callback safely start a new preview.
        setOnCompletionListener { stop(); onFinished() }
        // Returning true marks the error as handled, so the completion listener does not also
        // fire.
        setOnErrorListener { _, _, _ -> stop(); onFinished(); true }
        // prepare is synchronous, so start can follow it straight away.
        prepare()
        start()
      }
    } catch (e: Exception) {
      // The player is released before the caller learns of the failure.
      stop()
      throw e
    }
  }

  fun playVoice(uri: String?, language: String, onFinished: () -> Unit) {
    // Any other non-blank value than "tts_default" is treated as a sound URI and can throw as in
    // playSound.
    if (!uri.isNullOrBlank() && uri != "tts_default") {
      playSound(uri, onFinished)
      return
    }
    stop()
    // The init callback runs later and reads the field. If stop cleared it first, the engine is
    // null and the else branch finishes the preview.
    tts = TextToSpeech(context) { status ->
      val engine = tts
      if (status == TextToSpeech.SUCCESS && engine != null) {
        engine.language = localeFor(language)
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(utteranceId: String?) = Unit
          override fun onDone(utteranceId: String?) { stop(); onFinished() }
          // This single-argument onError is abstract in UtteranceProgressListener, so it must be
          // overridden.
          @Deprecated("Deprecated in Java")
          override fun onError(utteranceId: String?) { stop(); onFinished() }
        })
        val params = Bundle()
        // The volume is fixed at speak time.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
        // QUEUE_FLUSH drops anything still queued on this engine.
        engine.speak(previewText(language), TextToSpeech.QUEUE_FLUSH, params, "voice-preview")
      } else {
        // If the engine fails to start, the preview ends at once so the caller is not left
        // waiting.
        stop()
        onFinished()
      }
    }
  }

  fun stop() {
    // stop can throw on a player that is not in a playable state, so the error is swallowed and
    // release still runs.
    player?.let { runCatching { it.stop() } }
    player?.release()
    player = null
    tts?.stop()
    tts?.shutdown()
    tts = null
  }

  /**
   * Any unlisted code, such as "fr", falls back to Japanese.
   */
  private fun localeFor(language: String): Locale = when (language) {
    "ko" -> Locale.KOREAN
    "zh-CN" -> Locale.SIMPLIFIED_CHINESE
    "zh-TW" -> Locale.TRADITIONAL_CHINESE
    "en" -> Locale.ENGLISH
    else -> Locale.JAPANESE
  }

  /**
   * Unknown languages get the Japanese sentence; for example "fr" gives null, then "", then the
   * fallback.
   */
  private fun previewText(language: String): String = mapOf(
    "ja" to "防災情報の音声案内です。最新の情報をご確認ください。",
    "en" to "This is Disaster Information voice guidance. Please check the latest information.",
    "zh-CN" to "这是防灾信息语音播报。请确认最新信息。",
    "zh-TW" to "這是防災資訊語音導引。請確認最新資訊。",
    "ko" to "방재 정보 음성 안내입니다. 최신 정보를 확인해 주세요."
  )[language].orEmpty().ifBlank { "防災情報の音声案内です。最新の情報をご確認ください。" }
}
