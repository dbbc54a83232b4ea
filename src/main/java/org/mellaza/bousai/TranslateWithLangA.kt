/*
 * Returns a translator lambda that reads lang on each call, so later language changes apply.
 */
package org.mellaza.bousai

import androidx.compose.runtime.MutableState

private fun translateWithLangA(lang: MutableState<String>) = { text: String ->
    MainActivity.translate(lang, text)
}
