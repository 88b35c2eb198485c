/*
 * Connects a WebView page to native Health Connect sync, the workout recorder, local notifications
 * and the share sheet. The page posts JSON commands through a web message listener registered in
 * init. onMessage parses each command and runs its handler in the activity's lifecycle scope, and
 * handlers answer by calling send with the most recently captured reply proxy. The state shared
 * between calls is the reply proxy, the syncing flag, the recorder debounce timestamp and the
 * route uid held across the consent screen. All activity-result launchers are registered while the
 * object is constructed, so the bridge must be built before the activity reaches STARTED.
 */
package com.fenviro.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.fenviro.app.record.RecordActivity
import com.fenviro.app.record.Uploader
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * JS↔native bridge for the wrapped web app. The page posts JSON commands (connect, sync, status, route, ...)
 * to "FenviroNative"; the native side answers with JSON through the JavaScriptReplyProxy. Only main-frame
 * messages from the given origin are handled.
 */
class NativeBridge(
    private val activity: AppCompatActivity,
    private val web: WebView,
    origin: String,
) {
    /**
     * Every Health Connect status, permission, sync and route query goes through this instance,
     * and its lastSyncMs drives the hourly background sync in onResume.
     */
    private val health = HealthSync(activity)
    /**
     * Stays null until the first main-frame message arrives, and send drops output until then;
     * each new message replaces it, so answers go to the latest proxy.
     */
    private var reply: JavaScriptReplyProxy? = null
    /**
     * Set and cleared only inside sync, and reported to the page in every hc.status.
     */
    private var syncing = false
    /**
     * elapsedRealtime of the last recorder launch that passed the debounce check.
     */
    private var lastRecordOpen = 0L
    /**
     * Holds the uid while the route consent screen is open; the routeConsent callback reads it and
     * clears it.
     */
    private var pendingRouteUid: String? = null

    /**
     * Launched by connect with the set from permissionsToRequest. The callback first sends status,
     * then starts a user-initiated sync only if REQUIRED is in the granted set.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        activity.lifecycleScope.launch {
            sendStatus()
            if (granted.contains(HealthSync.REQUIRED)) sync(userInitiated = true)
        }
    }

    // Notification permission result: re-arm the schedule and report the current status to the page.
    private val notifPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        Notifier.schedule(activity)
        sendNotifStatus()
    }

    /**
     * Notification channels and the schedule are set up every time the bridge is created. If the
     * WebView lacks WEB_MESSAGE_LISTENER, no listener is added, so the page's commands are never
     * received.
     */
    init {
        Notifier.channels(activity)
        Notifier.schedule(activity)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                web, "FenviroNative", setOf(origin)
            ) { _, message, _, isMainFrame, replyProxy ->
                if (!isMainFrame) return@addWebMessageListener
                reply = replyProxy
                onMessage(message)
            }
        }
    }

    private fun onMessage(message: WebMessageCompat) {
        // Null or malformed data becomes an empty object, so cmd is "" and no branch matches, and
        // the message is ignored.
        val msg = try {
            JSONObject(message.data ?: "")
        } catch (e: Exception) {
            JSONObject()
        }
        val cmd = msg.optString("cmd")
        // The when block has no else, so unknown commands do nothing.
        activity.lifecycleScope.launch {
            when (cmd) {
                "hc.connect" -> connect()
                "hc.sync" -> sync(userInitiated = true)
                "hc.status" -> sendStatus()
                "hc.route" -> route(msg.optString("uid"), msg.optBoolean("interactive", true))
                "record.open" -> openRecorder(msg)
                "record.workouts" -> msg.optJSONArray("workouts")?.let {
                    // Saved only when the message carries a workouts array.
                    RecordActivity.saveWorkouts(activity, it.toString())
                }
                "share.image" -> shareImage(msg)
                "share.text" -> shareText(msg.optString("text"))
                "notif.status" -> sendNotifStatus()
                "notif.set" -> setNotifications(msg)
                "notif.test" -> testNotification()
                "hc.manage" -> open(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
                "hc.install" -> installProvider()
            }
        }
    }

    /** Debounced: duplicate/rapid taps on the recorder button must not stack activities. */
    fun openRecorder(msg: JSONObject) {
        val now = SystemClock.elapsedRealtime()
        // Only launches that pass update the timestamp. With taps at 10000, 11200 and 11600 ms,
        // the second is dropped (1200 < 1500) and the third passes (1600 from 10000).
        if (now - lastRecordOpen < 1500) return
        lastRecordOpen = now
        // A blank "pick" is sent as null, and SINGLE_TOP reuses a RecordActivity already on top.
        activity.startActivity(
            Intent(activity, RecordActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("theme", msg.optString("theme"))
                .putExtra("workouts", msg.optJSONArray("workouts")?.toString())
                .putExtra(
                    "pick",
                    msg.optString("pick").ifBlank { null }
                )
        )
        // Fades the recorder in with no exit animation for the page.
        activity.overridePendingTransition(android.R.anim.fade_in, 0)
    }

    /** Uploads pending recordings, then syncs Health Connect if access is granted and the last sync is over an hour old. */
    fun onResume() {
        // The upload and the sync check run as two independent coroutines. The page reloads only
        // when at least one recording was uploaded.
        activity.lifecycleScope.launch {
            val n = Uploader.uploadPending(activity)
            if (n > 0) {
                Toast.makeText(activity, activity.getString(R.string.rec_uploaded, n), Toast.LENGTH_LONG).show()
                web.reload()
            }
        }
        activity.lifecycleScope.launch {
            if (health.sdkStatus() != HealthConnectClient.SDK_AVAILABLE) return@launch
            // A failing permission query ends the check silently.
            val granted = try { health.granted() } catch (e: Exception) { return@launch }
            if (!granted.contains(HealthSync.REQUIRED)) return@launch
            // 60 * 60 * 1000 = 3,600,000 ms. Background syncs send no progress and no errors.
            if (System.currentTimeMillis() - health.lastSyncMs > 60 * 60 * 1000) sync(userInitiated = false)
        }
    }

    suspend fun connect() {
        // Any status other than available, including update required, sends the user to install
        // the provider instead of showing the permission dialog.
        if (health.sdkStatus() == HealthConnectClient.SDK_AVAILABLE) {
            permissionLauncher.launch(health.permissionsToRequest())
        } else {
            installProvider()
        }
    }

    suspend fun sync(userInitiated: Boolean) {
        // Both the check and the set run before any suspension point, so a second call on the main
        // thread sees the flag and returns.
        if (syncing) return
        syncing = true
        sendStatus()
        try {
            // Progress reaches the page only for user-initiated syncs, and runOnUiThread moves
            // each update onto the UI thread before send.
            val r = health.sync { p ->
                if (userInitiated) activity.runOnUiThread {
                    send(
                        JSONObject().put("type", "hc.progress").put("stage", p.stage)
                            .put("done", p.done).put("total", p.total)
                    )
                }
            }
            // The counts object mirrors the sync result fields.
            send(
                JSONObject().put("type", "hc.done").put("userInitiated", userInitiated)
                    .put("counts", JSONObject().put("sessions", r.sessions).put("days", r.days)
                        .put("nights", r.nights).put("hrv", r.hrv).put("skipped", r.skipped))
            )
        } catch (e: HealthSync.SyncException) {
            // A SyncException passes its own code and message to the page. Any other exception
            // below becomes the generic "failed" error, and background failures stay silent.
            if (userInitiated) send(JSONObject().put("type", "hc.error").put("code", e.code).put("message", e.message))
        } catch (e: Exception) {
            if (userInitiated) send(JSONObject().put("type", "hc.error").put("code", "failed").put("message", "Health Connect sync failed. Please try again."))
        } finally {
            // Runs on success and on failure, so the flag is cleared and the page sees syncing
            // false.
            syncing = false
            sendStatus()
        }
    }

    suspend fun sendStatus() {
        val status = health.sdkStatus()
        // The granted set is empty when the SDK is unavailable or the query throws. Then granted
        // is false and missing equals the size of PERMISSIONS.
        val granted = if (status == HealthConnectClient.SDK_AVAILABLE) try {
            health.granted()
        } catch (e: Exception) {
            emptySet()
        } else emptySet()
        // Only update required gets its own label; every other non-available status is reported as
        // not_installed.
        val sdk = when (status) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
            else -> "not_installed"
        }
        send(
            JSONObject().put("type", "hc.status").put("sdk", sdk)
                .put("granted", granted.contains(HealthSync.REQUIRED))
                .put("missing", HealthSync.PERMISSIONS.count { it !in granted })
                .put("history", granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY))
                .put("lastSync", health.lastSyncMs)
                .put("syncing", syncing)
        )
    }

    // --- local notifications ---

    internal fun sendNotifStatus() {
        // supported is always true.
        val s = Notifier.settings(activity)
        send(
            JSONObject().put("type", "notif.status").put("supported", true)
                .put("permission", if (Notifier.permitted(activity)) "granted" else "denied")
                .put("reminder", s.reminder).put("time", s.time)
                .put("activity", s.activity).put("club", s.club)
        )
    }

    /** Toggle handler: saves the page's notification settings and asks for the OS permission when any
     *  notification is on and it isn't granted yet. */
    internal fun setNotifications(m: JSONObject) {
        // Only the shape of time is checked, so "7:30" falls back to "07:00". club defaults to on
        // when the key is absent.
        val s = Notifier.Settings(
            reminder = m.optBoolean("reminder"),
            time = m.optString("time", "07:00").let { if (Regex("""^\d{2}:\d{2}$""").matches(it)) it else "07:00" },
            activity = m.optBoolean("activity"),
            club = m.optBoolean("club", true),
        )
        // The settings are saved before any permission prompt, so they persist even if the user
        // denies it.
        Notifier.save(activity, s)
        val anyOn = s.reminder || s.activity || s.club
        when {
            !anyOn -> sendNotifStatus()
            Notifier.permitted(activity) -> sendNotifStatus()
            // On API 33 and up, a runtime request is made, and its callback reschedules and
            // reports the status.
            Build.VERSION.SDK_INT >= 33 -> notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            else -> sendNotifStatus()            // pre-13 grants at install
        }
    }

    internal fun testNotification() {
        if (!Notifier.permitted(activity)) {
            // Below API 33 without permission, nothing is shown and nothing is sent.
            if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Uses id 99 on the "activity_v2" channel, with a deep link to the notification settings.
        Notifier.show(
            activity, 99, "activity_v2",
            activity.getString(R.string.test_title), activity.getString(R.string.test_body),
            "/settings#notifications"
        )
    }

    /** Share an image (or an mp4) through the Android share sheet via a FileProvider URI.
     *  Cache dir only; previous shares are cleared first so nothing lingers. */
    internal fun shareImage(m: JSONObject) {
        // Only PNG and MP4 are recognized; any other mime is shared as JPEG.
        val mime = when (m.optString("mime")) { "image/png" -> "image/png"; "video/mp4" -> "video/mp4"; else -> "image/jpeg" }
        // Invalid Base64 makes decode throw, and the share is dropped silently.
        val bytes = try { Base64.decode(m.optString("data"), Base64.DEFAULT) } catch (e: Exception) { return }
        if (bytes.isEmpty() || bytes.size > 40_000_000) return   // 40 MB guard
        val dir = File(activity.cacheDir, "share").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val ext = when (mime) { "image/png" -> "png"; "video/mp4" -> "mp4"; else -> "jpg" }
        // The timestamp keeps names unique between shares.
        val file = File(dir, "fenviro-${System.currentTimeMillis()}.$ext")
        file.writeBytes(bytes)
        // The authority is the package name plus ".files", and it must match the FileProvider
        // declared for this app.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Optional caption, cut to 500 characters.
        m.optString("text").takeIf { it.isNotBlank() }?.let { send.putExtra(Intent.EXTRA_TEXT, it.take(500)) }
        open(Intent.createChooser(send, activity.getString(R.string.share_title)))
    }

    /** Native share sheet for text. */
    internal fun shareText(text: String) {
        if (text.isBlank()) return
        // Text is cut to 1000 characters.
        open(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.take(1000)),
            activity.getString(R.string.share_invite)
        ))
    }

    suspend fun route(uid: String, interactive: Boolean) {
        // A blank uid skips the lookup and reports "none".
        if (uid.isBlank()) { sendRoute(uid, null, "none"); return }
        if (health.sdkStatus() != HealthConnectClient.SDK_AVAILABLE) { sendRoute(uid, null, "unavailable"); return }
        // Points go straight back. ConsentRequired opens the consent screen only when interactive,
        // otherwise it reports "consent". Any other result reports "none".
        when (val r = health.route(uid)) {
            is HealthSync.RouteResult.Points -> sendRoute(uid, r.points, null)
            is HealthSync.RouteResult.ConsentRequired -> {
                if (interactive) {
                    pendingRouteUid = uid
                    routeConsent.launch(uid)
                } else sendRoute(uid, null, "consent")
            }
            else -> sendRoute(uid, null, "none")
        }
    }

    /**
     * Receives the consented route, or null when the user declines.
     */
    private val routeConsent = activity.registerForActivityResult(
        ExerciseRouteRequestContract()
    ) { route ->
        val uid = pendingRouteUid ?: return@registerForActivityResult
        pendingRouteUid = null
        // A null route is sent as "declined" with no points.
        sendRoute(
            uid,
            route?.route?.map { it.latitude to it.longitude },
            if (route == null) "declined" else null,
        )
    }

    private fun sendRoute(uid: String, pts: List<Pair<Double, Double>>?, reason: String?) {
        val arr = JSONArray()
        pts?.let { all ->
            val stride = all.size / 1500 + 1   // keep payloads bounded for the WebView bridge
            all.forEachIndexed { i, p ->
                if (i % stride == 0 || i == all.lastIndex) arr.put(JSONArray().put(p.first).put(p.second))
            }
        }
        val out = JSONObject().put("type", "hc.route").put("uid", uid)
            .put("route", if (pts != null && arr.length() >= 2) arr else JSONObject.NULL)
        if (reason != null) out.put("reason", reason)
        send(out)
    }

    private fun send(json: JSONObject) {
        // Output is dropped when no page has messaged yet, and postMessage failures are swallowed.
        val r = reply ?: return
        try { r.postMessage(json.toString()) } catch (_: Exception) {}
    }

    internal fun installProvider() {
        val pkg = HealthSync.PROVIDER
        // Tries the Play Store app first with an onboarding referrer, then the web store page if
        // no activity handles it.
        val market = Uri.parse("market://details?id=$pkg&url=healthconnect%3A%2F%2Fonboarding")
        if (!open(Intent(Intent.ACTION_VIEW, market).setPackage("com.android.vending")))
            open(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
    }

    /** Returns whether an activity was resolved; callers that need a fallback (provider install) check this. */
    internal fun open(intent: Intent): Boolean {
        // Only ActivityNotFoundException is caught; other launch errors propagate to the caller.
        return try { activity.startActivity(intent); true } catch (_: ActivityNotFoundException) { false }
    }
}
