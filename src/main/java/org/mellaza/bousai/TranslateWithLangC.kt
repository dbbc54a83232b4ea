/*
 * Captures the state holder rather than its value, so translation follows later language switches.
 */
package org.mellaza.bousai

import androidx.compose.runtime.MutableState

private fun translateWithLangC(lang: MutableState<String>) = { text: String ->
    MainActivity.translate(lang, text)
}
