package org.mellaza.bousai

/**
 * Plain value holder; only earthquake has a default, and severity is the only numeric field.
 */
data class Event(
    val id: String,
    val type: String,
    val severity: Int,
    val title: String,
    val summary: String,
    val published: String,
    val updated: String,
    val source: String,
    val url: String,
    // The earthquake fields of a nationwide row, when the server sends them.
    val earthquake: EarthquakePush? = null
)
