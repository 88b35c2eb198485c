package com.fenviro.app

import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The app's client of its own server. Calls act for whoever signed in inside the WebView: they
 * carry the web app's session cookie from [CookieManager]. Blocking; callers run it off the main
 * thread. The system property `fenviro.api` points it at another origin.
 */
object Api {
    /** The web app's origin, whose cookies the WebView holds. */
    private const val WEB_ORIGIN = "https://app.example"
    private const val SESSION_COOKIE = "fenviro_session"

    private val origin: String get() = System.getProperty("fenviro.api") ?: WEB_ORIGIN

    class ApiException(val status: Int, message: String) : Exception(message)

    private fun cookies(): String? = CookieManager.getInstance().getCookie(WEB_ORIGIN)

    /** Whether the WebView holds a session cookie. */
    fun signedIn(): Boolean =
        cookies()?.split(";")?.any { it.trim().startsWith("$SESSION_COOKIE=") } == true

    /** POSTs [body] as JSON to [path]; returns the answer's JSON or throws [ApiException]. */
    fun post(path: String, body: JSONObject): JSONObject {
        try {
            val conn = URL(origin + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                cookies()?.let { conn.setRequestProperty("Cookie", it) }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                if (status !in 200..299) {
                    throw ApiException(status, json.optString("error").ifBlank { "Request failed ($status)." })
                }
                return json
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw ApiException(0, "You're offline.")
        }
    }
}
