package com.fenviro.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import java.net.URLEncoder

/**
 * The Fenviro WebView shell. The web app is the source of truth — this only provides back-navigation
 * semantics, file upload, external links out of the browser, a clean offline screen, and the
 * sign-in handoff: Google sign-in is handed to [SignIn] instead of running in the WebView, and its
 * callback is exchanged here.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var bridge: NativeBridge
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offline: View
    private lateinit var loading: View
    private lateinit var loadingText: TextView

    /** First page has loaded — we've left the launch state, so the OS splash can come down. */
    private var firstPageShown = false

    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var backAt = 0L

    /** Hides the loading overlay if the next load never commits. */
    private val hideLoading = Runnable { loading.visibility = View.GONE }

    private val base: Uri = Uri.parse("https://app.example")

    /** Hosts treated as "ours" — everything else is sent to an external app (or the browser). */
    private val ownHosts: Set<String?> = setOf(base.host, "alt.example")

    /** Activity-result launcher that fires back into the pending onShowFileChooser callback. */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res: ActivityResult ->
        val clip = res.data?.clipData
        val uris: Array<Uri>? = if (res.resultCode == Activity.RESULT_OK && clip != null && clip.itemCount > 0) {
            Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
        } else {
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        }
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Hold the OS splash up until the first page actually paints. Bounded by SPLASH_MAX_MS and
        // released early if we're showing the offline Retry screen instead.
        val splashStart = SystemClock.uptimeMillis()
        splash.setKeepOnScreenCondition {
            !firstPageShown && offline.visibility != View.VISIBLE &&
                SystemClock.uptimeMillis() - splashStart < SPLASH_MAX_MS
        }

        // Let the app's own background run under the system bars; pad the root instead for the
        // system bars / cutout / IME.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        loading = findViewById(R.id.loading)
        loadingText = findViewById(R.id.loading_text)
        findViewById<Button>(R.id.retry).setOnClickListener { retry() }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout(),
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        setUpWebView()
        bridge = NativeBridge(this, web, "${base.scheme}://${base.authority}")

        // AndroidX predictive-back: if we can go back inside the WebView (and aren't on the offline
        // screen), do that; else require a second back within 2 s to actually exit (and show a toast).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    offline.visibility != View.VISIBLE && web.canGoBack() -> web.goBack()
                    SystemClock.elapsedRealtime() - backAt < 2_000 -> finish()
                    else -> {
                        backAt = SystemClock.elapsedRealtime()
                        Toast.makeText(this@MainActivity, R.string.press_back_again, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        // Restore WebView history after a process recreate — but only when the save is recent.
        // Beyond STATE_TTL_MS we drop it and land on a fresh dashboard instead.
        var restored = false
        if (savedInstanceState != null &&
            System.currentTimeMillis() - savedInstanceState.getLong(KEY_SAVED_AT) < STATE_TTL_MS
        ) {
            restored = web.restoreState(savedInstanceState) != null
        }

        when {
            restored -> firstPageShown = true
            handleIntent(intent) -> Unit // open_path, App Link or sign-in handoff — already loading
            else -> home()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (handleIntent(intent)) return
        // A launcher reopen after more than STATE_TTL_MS paused resets to a fresh dashboard.
        val warmLauncher = intent.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        if (warmLauncher && pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt > STATE_TTL_MS) {
            home()
        }
    }

    /** Loads the dashboard. */
    private fun home() {
        offline.visibility = View.GONE
        showLoading(R.string.loading_app)
        web.loadUrl(base.toString() + "/dashboard")
    }

    /** Shows the loading overlay with [textRes] and arms its timeout. */
    private fun showLoading(textRes: Int) {
        loadingText.setText(textRes)
        loading.visibility = View.VISIBLE
        loading.removeCallbacks(hideLoading)
        loading.postDelayed(hideLoading, LOADING_TIMEOUT_MS)
    }

    /** When the activity last paused (elapsed realtime). */
    private var pausedAt = 0L

    /**
     * Returns true when [intent] was handled: an `open_path` extra, an App Link to our own site, or
     * the sign-in callback, which is completed by POSTing {code, verifier} to the server exchange
     * endpoint.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        // An intent may carry a relative app path in `open_path`; open it directly. Checked first so
        // it can never trip the sign-in callback router below.
        val openPath = intent?.getStringExtra("open_path")
        if (openPath != null && openPath.startsWith("/") && !openPath.startsWith("//")) {
            // Consume the extra so a recreate can't re-open the same path over whatever page the
            // user has since navigated to.
            intent?.removeExtra("open_path")
            offline.visibility = View.GONE
            web.loadUrl(base.toString() + openPath)
            return true
        }

        // A plain App Link to our own site: go to that exact URL instead of the default dashboard.
        val data = intent?.data
        if (intent != null && intent.action == Intent.ACTION_VIEW && data != null && isOwnSite(data)) {
            intent.data = null // consume — same replay guard as open_path above
            offline.visibility = View.GONE
            showLoading(R.string.loading_app)
            web.loadUrl(data.toString())
            return true
        }

        if (!SignIn.isCallback(data)) return false

        // No code, or no PKCE verifier on this device (sign-in didn't start here): the exchange can
        // never succeed, so say so and get out instead of looping.
        val code = data?.getQueryParameter("code")
        val verifier = SignIn.takeVerifier(this)
        if (code.isNullOrEmpty() || verifier.isNullOrEmpty()) {
            Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_LONG).show()
            if (web.url == null) home()
            return true
        }

        showLoading(R.string.signing_in)
        // Exchange server-side; a failure shows up as app_signin=failed in the page URL, which
        // onPageFinished reports.
        val postData = "code=" + URLEncoder.encode(code, "UTF-8") +
            "&verifier=" + URLEncoder.encode(verifier, "UTF-8")
        offline.visibility = View.GONE
        web.postUrl(
            base.buildUpon().path("/api/mobile/exchange").build().toString(),
            postData.toByteArray(Charsets.UTF_8),
        )
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        // Persist the session cookies the server sets.
        CookieManager.getInstance().setAcceptCookie(true)

        web.settings.apply {
            javaScriptEnabled = true                // required by the web app
            domStorageEnabled = true                // localStorage
            allowFileAccess = false                 // never expose the on-device filesystem
            allowContentAccess = false
            setSupportMultipleWindows(false)
            userAgentString += " FenviroAndroid/${BuildConfig.VERSION_NAME}"
        }

        // Opt out of WebView's own algorithmic darkening so it can't recolor our pages.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(web.settings, false)
        }

        web.webViewClient = object : WebViewClient() {
            // Every navigation goes through route().
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                route(request.url)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            // The new page is visible now, so drop the loading overlay.
            override fun onPageCommitVisible(view: WebView, url: String?) {
                loading.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                loading.visibility = View.GONE
                firstPageShown = true
                // Persist any cookie written via Set-Cookie / document.cookie so the on-disk store
                // is current before the process can be frozen/killed.
                CookieManager.getInstance().flush()
                if (url != null && url.contains("app_signin=failed")) {
                    Toast.makeText(this@MainActivity, R.string.signin_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures show the offline screen; sub-resource errors are ignored.
                if (request.isForMainFrame) {
                    progress.visibility = View.GONE
                    loading.visibility = View.GONE
                    offline.visibility = View.VISIBLE
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }

            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = callback

                return try {
                    val intent = params.createIntent()
                    // An `accept` entry given as a file extension (e.g. ".gpx") isn't a MIME type the
                    // picker can filter on, so widen to every file type.
                    val widen = params.acceptTypes.any {
                        it.startsWith(".")
                    }
                    if (widen) {
                        intent.type = "*/*"
                        intent.removeExtra(Intent.EXTRA_MIME_TYPES)
                    }
                    if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    pickFiles.launch(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    fileCallback = null
                    false
                }
            }
        }

        // Hand file downloads to an external app (usually the browser).
        web.setDownloadListener { url, _, _, _, _ ->
            openExternal(Uri.parse(url))
        }
    }

    /**
     * Routes [url]. Returns true when the WebView must NOT navigate (consumed here); false lets
     * the WebView load it normally (our own hosts).
     */
    private fun route(url: Uri): Boolean {
        val scheme = url.scheme ?: return true

        // The sign-in callback arrived as an in-WebView navigation: complete the sign-in instead of
        // letting the WebView load it.
        if (SignIn.isCallback(url)) {
            handleIntent(Intent(Intent.ACTION_VIEW, url))
            return true
        }

        val isGoogleSignIn = url.host == "accounts.google.com" ||
            (isOwnSite(url) && (url.path ?: "").startsWith("/api/auth/signin"))
        if (isGoogleSignIn) {
            SignIn.start(this)
            return true
        }

        if (isOwnSite(url)) return false // load it in the WebView

        return when (scheme) {
            "http", "https", "mailto", "tel" -> { openExternal(url); true }
            else -> true // block javascript:, data:, file:, etc.
        }
    }

    private fun isOwnSite(url: Uri): Boolean =
        url.scheme == base.scheme && url.host in ownHosts && url.port == base.port

    private fun openExternal(url: Uri) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE),
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
        }
    }

    private fun retry() {
        offline.visibility = View.GONE
        if (web.url == null) home() else { showLoading(R.string.loading_app); web.reload() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(KEY_SAVED_AT, System.currentTimeMillis())
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        bridge.onResume()
        Push.register(this)
    }

    override fun onPause() {
        super.onPause()
        pausedAt = SystemClock.elapsedRealtime()
        // Flush cookies to disk before the process can be frozen/killed in the background.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val KEY_SAVED_AT = "fenviro.savedAt"
        /** Max WebView-state age worth restoring, and the pause after which a launcher reopen resets (30 min). */
        private const val STATE_TTL_MS = 30L * 60L * 1000L
        /** Never hold the loading overlay past this. */
        private const val LOADING_TIMEOUT_MS = 8_000L
        /** Max time to hold the OS splash before letting the WebView paint regardless. */
        private const val SPLASH_MAX_MS = 4_000L
    }
}
