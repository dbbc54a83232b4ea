/*
 * Returns a one-argument translator bound to the given language state holder.
 */
package org.mellaza.bousai

import androidx.compose.runtime.MutableState

private fun translateWithLangD(lang: MutableState<String>) = { text: String ->
    MainActivity.translate(lang, text)
}
