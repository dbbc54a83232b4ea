/*
 * Stores the chosen language under the "lang" preference key with apply, which writes in the
 * background, then clears the status text.
 */
package org.mellaza.bousai

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private suspend fun saveLang(prefs: SharedPreferences, lang: MutableState<String>, status: MutableState<String>) {
    prefs.edit().putString("lang", lang.value).apply()
    status.value = ""
}
