package com.fenviro.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.fenviro.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** MainActivity started as the launcher starts it, with the stub server running and Api pointed at it. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowPostWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowHealthConnect::class],
    instrumentedPackages = ["androidx.webkit", "androidx.health.connect.client"],
)
abstract class AppTest {
    lateinit var stub: StubServer
    val replies = mutableListOf<JSONObject>()
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += JSONObject(message) }
        override fun postMessage(message: ByteArray) {}
    }

    @Before fun startStub() {
        stub = StubServer().start()
        System.setProperty("fenviro.api", stub.origin)
    }

    @After fun stopStub() {
        stub.stop()
        System.clearProperty("fenviro.api")
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun web(a: MainActivity): WebView = a.findViewById(R.id.web)

    /** Posts a page message to NativeBridge's listener, then runs the main looper. */
    fun post(a: MainActivity, json: String) {
        ShadowWebViewCompat.listener!!.onPostMessage(web(a), WebMessageCompat(json), Uri.parse("https://app.example"), true, proxy)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that hops off the main thread. */
    fun await(done: () -> Boolean) {
        val until = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < until) { "timed out" }
            Thread.sleep(20); idle()
        }
    }

    fun replies(type: String) = replies.filter { it.getString("type") == type }

    /** The PKCE S256 challenge of [verifier]. */
    fun s256(verifier: String): String = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Signs in through the stub's sign-in flow and puts its session cookie where the WebView keeps it. */
    fun signIn() {
        val verifier = "v".repeat(43)
        val start = URL("${stub.origin}/api/mobile/start?challenge=${s256(verifier)}").openConnection() as HttpURLConnection
        start.instanceFollowRedirects = false
        val code = Uri.parse(start.getHeaderField("Location")).getQueryParameter("code")
        val ex = URL("${stub.origin}/api/mobile/exchange").openConnection() as HttpURLConnection
        ex.instanceFollowRedirects = false
        ex.doOutput = true
        ex.outputStream.use { it.write("code=$code&verifier=$verifier".toByteArray()) }
        val cookie = ex.getHeaderField("Set-Cookie").substringBefore(";")
        CookieManager.getInstance().setCookie("https://app.example", cookie)
    }
}
