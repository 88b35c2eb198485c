package com.fenviro.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * PKCE sign-in: a random verifier is parked in preferences, its SHA-256
 * challenge is sent to the server's mobile start page in a Custom Tab, and the
 * fenviro://auth callback is recognised by [isCallback].
 */
object SignIn {
    private const val PREFS = "fenviro.signin"
    private const val KEY_VERIFIER = "verifier"
    // URL-safe, unpadded, single-line base64.
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    fun isCallback(uri: Uri?): Boolean =
        uri != null && uri.scheme == "fenviro" && uri.host == "auth"

    /** Open the server's /api/mobile/start in Chrome Custom Tabs. */
    fun start(activity: Activity) {
        // 32 random bytes encode to 43 unpadded base64url characters, the minimum verifier length
        // PKCE allows.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, FLAGS) }
        // This is an S256 challenge: the 32-byte digest of the ASCII verifier, which is also 43
        // base64url characters.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            FLAGS
        )
        // The verifier is stored before the tab opens so it can be read when the callback returns.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_VERIFIER, verifier).apply()

        val url = Uri.parse("https://api.example").buildUpon()
            .path("/api/mobile/start").appendQueryParameter("challenge", challenge).build()

        val colors = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ContextCompat.getColor(activity, R.color.bg)).build()
        val tab = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(colors).setShowTitle(true).setUrlBarHidingEnabled(false).build()
        // With no browser only a toast shows, and the stored verifier stays until the next start
        // overwrites it.
        try { tab.launchUrl(activity, url) }
        catch (e: ActivityNotFoundException) { Toast.makeText(activity, R.string.no_browser, Toast.LENGTH_LONG).show() }
    }

    /** The verifier for the in-flight exchange, consumed once. */
    fun takeVerifier(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val v = prefs.getString(KEY_VERIFIER, null)
        // It is removed on read, so a second call returns null until start runs again.
        prefs.edit().remove(KEY_VERIFIER).apply()
        return v
    }
}
