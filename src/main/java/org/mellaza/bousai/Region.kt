/*
 * Value holding a region's codes, names and coordinates; equality compares all six fields.
 */
package org.mellaza.bousai

data class Region(val code: String, val prefectureCode: String, val prefecture: String, val name: String, val lat: Double, val lon: Double)
