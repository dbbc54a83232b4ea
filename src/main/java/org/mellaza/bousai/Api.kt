/*
 * Fetches JSON from a configurable server and turns its "data" field into Event, Region and
 * Shelter values. Every public method builds a relative path and goes through get, which performs
 * one blocking HTTP request per call and keeps no state between calls. Missing fields become empty
 * strings or 0 through the opt getters. A non-200 status, a body that is not a JSON object, or a
 * missing "data" field throws to the caller.
 */
package org.mellaza.bousai

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {
  /**
   * Used for text query values only; for example a space becomes "+". Latitude and longitude are
   * written in by Double.toString without encoding.
   */
  private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

  fun get(path: String): JSONObject {
    // Any non-200 status throws IllegalStateException with the code, so every caller must be ready
    // to catch it.
    // The system property bousai.api points the app at another server, such as the stub in stubs/.
    val c = URL("${System.getProperty("bousai.api", "https://disaster-info.example")}/$path").openConnection() as HttpURLConnection
    // Each limit is 12 seconds, one for connecting and one for each read.
    c.connectTimeout = 12000; c.readTimeout = 12000
    c.setRequestProperty("Accept", "application/json")
    // The connection is released on every path, an error status included.
    try {
      // Reading responseCode sends the request, so any failure to connect also surfaces here as an
      // exception.
      if (c.responseCode != 200) error("HTTP ${c.responseCode}")
      // Kotlin's bufferedReader decodes the whole body as UTF-8.
      val text = c.inputStream.bufferedReader().use { it.readText() }
      return JSONObject(text)
    } finally {
      c.disconnect()
    }
  }

  /**
   * The default path lists all events, and region reuses this parser with a filtered path.
   */
  fun events(path: String = "api.php?route=events"): List<Event> {
    val a = get(path).getJSONArray("data")
    return (0 until a.length()).map { i ->
      val o = a.getJSONObject(i)
      Event(
        o.optString("id"),
        o.optString("event_type"),
        o.optInt("severity"),
        o.optString("title"),
        o.optString("summary"),
        o.optString("published_at"),
        // a JSON null comes back from optString as the text "null"
        o.optString("updated_at").takeIf { it != "null" }.orEmpty(),
        o.optString("source_name"),
        o.optString("official_url"),
        EarthquakePublicPayload.fromJson(o)
      )
    }
  }

  /**
   * The region's code, prefecture and name all go into the query, each encoded.
   */
  fun region(r: Region) = events("api.php?route=region&code=${enc(r.code)}&prefecture=${enc(r.prefecture)}&municipality=${enc(r.name)}")
  fun municipalities(): List<Region> {
    val a = get("assets/municipalities.json").getJSONArray("data")
    return (0 until a.length()).map { i ->
      val o = a.getJSONObject(i)
      Region(
        o.optString("code"),
        o.optString("prefecture_code"),
        o.optString("prefecture_name"),
        o.optString("name"),
        o.optString("lat").toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0,
        o.optString("lon").toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
      )
    }
  }

  fun reverse(lat: Double, lon: Double): Region {
    val o = get("api.php?route=reverse&lat=$lat&lon=$lon").getJSONObject("data")
    // The prefecture code is left empty, and the coordinates are the caller's inputs, not values
    // read from the response.
    return Region(o.optString("code"), "", o.optString("prefecture_name"), o.optString("name"), lat, lon)
  }

  fun shelters(lat: Double, lon: Double, hazard: String) = get("api.php?route=shelters&lat=$lat&lon=$lon&hazard=${enc(hazard)}").getJSONArray("data").let { a ->
    (0 until a.length()).map { i ->
      val o = a.getJSONObject(i)
      // distance_km is kept as the server's text, not parsed as a number.
      Shelter(o.optString("name"), o.optString("address"), o.optString("prefecture"), o.optString("municipality"), o.optString("distance_km"), o.optString("hazard_type"), o.optString("maps_url"))
    }
  }
}
