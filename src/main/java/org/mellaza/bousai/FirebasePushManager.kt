/*
 * Registers the device's push token with the app's server, together with the user's minimum
 * earthquake intensity. sync asks Firebase for a token, registerToken caches it in the "bousai"
 * preferences and fetches the installation ID, and register posts both with the stored threshold
 * from a background thread. updateThreshold saves a new threshold, then re-registers with the
 * cached token or falls back to sync when none is stored. Every failure along this chain is only
 * logged and never retried.
 */
package org.mellaza.bousai

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object FirebasePushManager {
    private const val TAG = "BousaiFcm"
    private const val PREF_TOKEN = "fcm_token"
    const val PREF_MIN_INTENSITY = "earthquake_min_intensity"

    /**
     * True only when a FirebaseApp already exists for this context; nothing is initialized here.
     */
    fun configured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    fun sync(context: Context) {
        // Quietly does nothing when Firebase is neither set up nor able to be initialized.
        if (!ensureFirebase(context)) return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> registerToken(context, token) }
            .addOnFailureListener { Log.w(TAG, "FCM token acquisition failed", it) }
    }

    fun registerToken(context: Context, token: String) {
        // Blank tokens are neither cached nor sent.
        if (token.isBlank()) return
        // The cached token lets updateThreshold re-register later without asking Firebase for a
        // token again.
        context.getSharedPreferences("bousai", Context.MODE_PRIVATE).edit().putString(PREF_TOKEN, token).apply()
        FirebaseInstallations.getInstance().id
            .addOnSuccessListener { installationId -> register(context, installationId, token) }
            .addOnFailureListener { Log.w(TAG, "Firebase Installation ID acquisition failed", it) }
    }

    fun updateThreshold(context: Context, code: Int) {
        val prefs = context.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        prefs.edit().putInt(PREF_MIN_INTENSITY, code).apply()
        // A stored blank string counts the same as no token.
        val token = prefs.getString(PREF_TOKEN, null)?.takeIf { it.isNotBlank() }
        // Both paths end in register, which reads the threshold saved just above.
        if (token != null) registerToken(context, token) else sync(context)
    }

    /**
     * FirebaseApp.initializeApp returns null when no Firebase options can be loaded, which makes
     * this false.
     */
    private fun ensureFirebase(context: Context): Boolean =
        configured(context) || FirebaseApp.initializeApp(context) != null

    private fun register(context: Context, installationId: String, token: String) {
        val prefs = context.getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // The threshold is read before the thread starts, using the default when none was ever
        // saved.
        val body = FirebaseRegistrationProtocol.body(installationId, token, prefs.getInt(PREF_MIN_INTENSITY, EarthquakeAlertPolicy.DEFAULT_MIN_INTENSITY), true)
        // Android forbids network I/O on the main thread, so the request runs on a new thread.
        thread {
            // Kept outside runCatching so the connection is closed on failure too
            var openedConnection: HttpURLConnection? = null
            runCatching {
                // The system property bousai.api points the registration at another server, such as the stub.
                val connection = (URL("${System.getProperty("bousai.api", "https://api.example")}/api.php?route=fcm_register").openConnection() as HttpURLConnection)
                    .also { openedConnection = it }
                connection.requestMethod = "POST"
                connection.connectTimeout = 12_000
                connection.readTimeout = 12_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Any non-2xx status throws, so it ends up in the onFailure log below.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("FCM register HTTP ${connection.responseCode}")
                }
                val answer = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // A 2xx answer still fails unless the server confirms the registration.
                if (!FirebaseRegistrationProtocol.acknowledged(connection.responseCode, answer)) {
                    throw IllegalStateException("FCM register not acknowledged")
                }
            }.onFailure { Log.w(TAG, "FCM server registration failed", it) }
            // Runs after success and failure alike, because runCatching absorbs the exception.
            openedConnection?.disconnect()
        }
    }
}
