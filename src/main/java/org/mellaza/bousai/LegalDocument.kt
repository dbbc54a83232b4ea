/*
 * Holds a titled legal text as ordered pairs of strings.
 */
package org.mellaza.bousai

data class LegalDocument(
    val title: String,
    val sections: List<Pair<String, String>>
)
