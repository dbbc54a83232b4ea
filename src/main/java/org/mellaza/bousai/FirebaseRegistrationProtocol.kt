/*
 * Helpers for device registration. acknowledged needs a 2xx status and data.registered set to
 * true, and any unparsable body counts as false. retryable accepts 408, 429 and 5xx. body builds
 * the request JSON.
 */
package org.mellaza.bousai

import org.json.JSONObject

object FirebaseRegistrationProtocol {
    fun acknowledged(code: Int, body: String): Boolean = code in 200..299 && runCatching {
        JSONObject(body).optJSONObject("data")?.optBoolean("registered", false) == true
    }.getOrDefault(false)

    fun retryable(code: Int): Boolean = code == 408 || code == 429 || code in 500..599

    fun body(installation: String, token: String, threshold: Int, enabled: Boolean): String = JSONObject()
        .put("installation_id", installation)
        .put("token", token)
        .put("fcm_token", token)
        .put("platform", "android")
        .put("app_version", "1.0.2")
        .put("enabled", enabled)
        .put("min_intensity_code", threshold.coerceIn(1, 9))
        .put("tsunami_enabled", enabled)
        .toString()
}
