/*
 * Returns a closure over the lang state holder that forwards each text to MainActivity.translate.
 */
package org.mellaza.bousai

import androidx.compose.runtime.MutableState

private fun translateWithLangB(lang: MutableState<String>) = { text: String ->
    MainActivity.translate(lang, text)
}
