package com.fenviro.app

import android.app.Activity
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread
import org.json.JSONObject

/** The push registration with the server, and the stores that keep pushes from repeating. */
object Push {
    private const val PREFS = "fenviro.push"
    private const val KEY_TOKEN = "token"
    private const val KEY_SEEN = "seen"
    private const val MAX_SEEN = 200
    /** Chat pings of one club within this window alert once. */
    private const val CHAT_WINDOW_MS = 2 * 60 * 1000L

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** While signed in, sends the Firebase token to the server when it is new. */
    fun register(activity: Activity) {
        if (!Api.signedIn()) return
        val c = activity.applicationContext
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token != null && token != prefs(c).getString(KEY_TOKEN, null)) send(c, token)
            }
        } catch (_: Exception) {
            // No Firebase project is configured: the app goes on without pushes.
        }
    }

    /** Registers [token] with the server, off the main thread; kept once the server has it. */
    fun send(context: Context, token: String) {
        thread {
            try {
                Api.post("/api/mobile/push", JSONObject().put("token", token))
                prefs(context).edit().putString(KEY_TOKEN, token).apply()
            } catch (_: Api.ApiException) {}
        }
    }

    /** Drops the stored token and the Firebase token. */
    fun forget(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
        try { FirebaseMessaging.getInstance().deleteToken() } catch (_: Exception) {}
    }

    private fun seenIds(c: Context): List<String> =
        prefs(c).getString(KEY_SEEN, "")!!.split("\n").filter { it.isNotEmpty() }

    fun seen(context: Context, id: String): Boolean = id in seenIds(context)

    fun markSeen(context: Context, id: String) {
        val ids = (seenIds(context) + id).takeLast(MAX_SEEN)
        prefs(context).edit().putString(KEY_SEEN, ids.joinToString("\n")).apply()
    }

    /** True for the first chat ping of [club] within the window, false for the rest of it. */
    fun chatShouldAlert(context: Context, club: String): Boolean {
        val key = "chat:$club"
        val now = System.currentTimeMillis()
        if (now - prefs(context).getLong(key, 0L) < CHAT_WINDOW_MS) return false
        prefs(context).edit().putLong(key, now).apply()
        return true
    }
}
