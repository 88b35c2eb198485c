/*
 * Checks the WebView shell in MainActivity under Robolectric. It covers the start page and loading
 * overlay, back handling, the offline view, where links go, file picking, deep links and the
 * Google sign-in round trip. Tests reach the WebView through web(a) and drive its WebViewClient,
 * WebChromeClient and download listener via ShadowWebView; request builds the WebResourceRequest
 * for a given URL. Results are read from the last loaded URL, started activities, toasts, view
 * visibility, saved preferences and ShadowPostWebView's record of postUrl.
 */
package com.fenviro.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

class ShellTest : AppTest() {
    /**
     * A GET with a user gesture and no headers; only the URL and whether it is for the main frame
     * vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns what the app's WebViewClient decides. True means the app took the URL itself and the
     * WebView must not load it.
     */
    private fun navigate(a: MainActivity, url: String) =
        shadowOf(web(a)).webViewClient.shouldOverrideUrlLoading(web(a), request(url))

    @Test fun startLoadsDashboardBehindOverlay() {
        val a = launch().get()
        assertEquals("https://app.example/dashboard", shadowOf(web(a)).lastLoadedUrl)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loading).visibility)
        assertTrue(web(a).settings.userAgentString.contains("FenviroAndroid/" + BuildConfig.VERSION_NAME))
    }

    @Test fun backGoesBackInHistoryThenNeedsTwoPressesToExit() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5)) // a device's clock has run since boot
        val a = launch().get()
        shadowOf(web(a)).setCanGoBack(true)
        // With history available, back goes to the previous page.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        shadowOf(web(a)).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        // At the root, the first press only shows this toast; the next press finishes the
        // activity.
        assertEquals(a.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun mainFrameErrorShowsOfflineAndRetryReloads() {
        val a = launch().get()
        val client = shadowOf(web(a)).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val offline = a.findViewById<View>(R.id.offline)
        // A failed subresource such as a stylesheet leaves the page up; only a main-frame error
        // shows the offline view.
        client.onReceivedError(web(a), request("https://app.example/x.css", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(web(a), request("https://app.example/dashboard"), error)
        assertEquals(View.VISIBLE, offline.visibility)
        // Retry hides the offline view and reloads exactly once.
        a.findViewById<Button>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
    }

    @Test fun linksStayInsideOrGoOutsideOrAreBlocked() {
        val a = launch().get()
        // alt.example stays inside the WebView, so the override returns false.
        assertFalse(navigate(a, "https://alt.example/clubs"))
        for (url in listOf("https://elsewhere.example/page", "mailto:a@b.example", "tel:123")) {
            // Other sites and mailto or tel links go to another app through ACTION_VIEW, with the
            // URL unchanged.
            assertTrue(navigate(a, url))
            val out = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(url, out.dataString)
        }
        // javascript: and file: URLs are claimed as handled, but nothing is started for them.
        assertTrue(navigate(a, "javascript:alert(1)"))
        assertTrue(navigate(a, "file:///etc/passwd"))
        assertNull(shadowOf(a).nextStartedActivity)
        // A download is passed on as a view of the download URL.
        shadowOf(web(a)).downloadListener.onDownloadStart("https://app.example/export.gpx", "", "", "", 0)
        assertEquals("https://app.example/export.gpx", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun fileInputOpensPickerAndHandsBackChosenFiles() {
        val a = launch().get()
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(".gpx", "image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
        }
        assertTrue(shadowOf(web(a)).webChromeClient.onShowFileChooser(web(a), ValueCallback { chosen = it }, params))
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("*/*", picker.type)
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val files = listOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        val result = Intent().apply {
            // Several picked files come back in clipData, and both URIs must reach the callback in
            // order.
            clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) }
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result)
        assertEquals(files, chosen!!.toList())
    }

    @Test fun deepLinksOpenTheirPageAndAStaleReopenGoesHome() {
        val path = launch(Intent(Intent.ACTION_MAIN).putExtra("open_path", "/clubs/7")).get()
        assertEquals("https://app.example/clubs/7", shadowOf(web(path)).lastLoadedUrl)
        assertFalse(path.intent.hasExtra("open_path"))
        // A path starting with // would name another host, so it is refused and the dashboard
        // loads instead.
        val hostile = launch(Intent(Intent.ACTION_MAIN).putExtra("open_path", "//evil.example/x")).get()
        assertEquals("https://app.example/dashboard", shadowOf(web(hostile)).lastLoadedUrl)

        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://alt.example/runs/3")))
        assertEquals("https://alt.example/runs/3", shadowOf(web(c.get())).lastLoadedUrl)
        c.pause()
        // After a 31-minute pause, a plain launcher intent sends the app back to the dashboard
        // instead of the old page.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        c.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals("https://app.example/dashboard", shadowOf(web(c.get())).lastLoadedUrl)
    }

    @Test fun googleSignInGoesThroughCustomTabAndCallbackIsExchanged() {
        val c = launch()
        val a = c.get()
        // Google's sign-in page is not loaded in the WebView; the override hands it to an outside
        // tab.
        assertTrue(navigate(a, "https://accounts.google.com/o/oauth2/auth"))
        val tab = Uri.parse(shadowOf(a).nextStartedActivity.dataString)
        assertEquals("/api/mobile/start", tab.path)
        val verifier = a.getSharedPreferences("fenviro.signin", 0).getString("verifier", null)!!
        // The tab starts at /api/mobile/start with a challenge equal to s256 of the verifier saved
        // in fenviro.signin.
        assertEquals(s256(verifier), tab.getQueryParameter("challenge"))

        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fenviro://auth?code=abc")))
        assertEquals("https://app.example/api/mobile/exchange", ShadowPostWebView.lastPostUrl)
        assertEquals("code=abc&verifier=$verifier", String(ShadowPostWebView.lastPostData!!))
        assertNull(a.getSharedPreferences("fenviro.signin", 0).getString("verifier", null))

        // A second callback finds no verifier and shows the sign-in failure toast.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fenviro://auth?code=abc")))
        assertEquals(a.getString(R.string.signin_failed), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // The site can report failure too: a finished page whose URL has app_signin=failed shows
        // the same toast.
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), "https://app.example/dashboard?app_signin=failed")
        assertEquals(a.getString(R.string.signin_failed), ShadowToast.getTextOfLatestToast())
    }
}
