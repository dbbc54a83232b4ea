/*
 * Value holding a shelter's text fields; distance is a String, not a number.
 */
package org.mellaza.bousai

data class Shelter(val name: String, val address: String, val prefecture: String, val municipality: String, val distance: String, val hazard: String, val maps: String)
