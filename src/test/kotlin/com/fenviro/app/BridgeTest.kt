/*
 * Exercises the JSON commands the app accepts from its page, under Robolectric. Each test launches
 * MainActivity, posts a command string such as share.image or notif.set with post, and checks the
 * effect through Robolectric shadows: the next started activity, files in the cache, the next
 * scheduled alarm, the notification tray, or the last reply of a given type. Commands in one test
 * run in order against the same activity, so later checks see the state that earlier ones left.
 */
package com.fenviro.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Base64
import androidx.health.connect.client.HealthConnectClient
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BridgeTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun shareImageOffersOneCachedFileThroughTheProvider() {
        val a = launch().get()
        // A stale file is planted first, so the test can show that a new share leaves only its own
        // file in cache/share.
        val dir = File(a.cacheDir, "share").apply { mkdirs() }
        File(dir, "old.jpg").writeText("old")
        val data = Base64.encodeToString("png bytes".toByteArray(), Base64.DEFAULT)
        // The 600-character text is over the limit, and the assertion below expects EXTRA_TEXT to
        // be cut to 500 characters.
        post(a, """{"cmd":"share.image","mime":"image/png","data":"$data","text":"${"x".repeat(600)}"}""")
        val files = dir.listFiles()!!
        assertEquals(1, files.size)
        assertTrue(files[0].name.endsWith(".png"))
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.fenviro.app.files", uri.authority)
        // Reading through the content resolver shows that the URI serves the decoded bytes, not
        // the Base64 text.
        assertEquals("png bytes", a.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        assertEquals(500, send.getStringExtra(Intent.EXTRA_TEXT)!!.length)

        // An empty payload and one that is not Base64 must both be dropped without starting
        // anything, which the single null check below covers for the pair.
        post(a, """{"cmd":"share.image","data":""}""")
        post(a, """{"cmd":"share.image","data":"@@@"}""")
        assertNull(shadowOf(a).nextStartedActivity)
        post(a, """{"cmd":"share.text","text":"Join my club"}""")
        val text = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Join my club", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun healthConnectSettingsAndInstallListing() {
        val a = launch().get()
        post(a, """{"cmd":"hc.manage"}""")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(a).nextStartedActivity.action)
        post(a, """{"cmd":"hc.install"}""")
        val store = shadowOf(a).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("market", store.data!!.scheme)

        // No store app: the web listing opens.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        post(a, """{"cmd":"hc.install"}""")
        assertEquals(web.data, shadowOf(a).nextStartedActivity.data)
    }

    @Test fun notificationSettingsArmTheReminderWhichPostsAndTestNotificationOpensSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = launch().get()
        val alarms = shadowOf(a.getSystemService(AlarmManager::class.java))
        // The trigger time is read back in the default time zone, and 06:30 must come out as hour
        // 6, minute 30.
        post(a, """{"cmd":"notif.set","reminder":true,"time":"06:30","activity":true,"club":false}""")
        val alarm = alarms.peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(6 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        val status = replies("notif.status").last()
        assertEquals("granted", status.getString("permission"))
        assertEquals("06:30", status.getString("time"))
        assertTrue(status.getBoolean("activity"))
        assertFalse(status.getBoolean("club"))

        // Sending the alarm's PendingIntent by hand and idling the looper stands in for the system
        // delivering it. The reminder it posts must be the only notification.
        alarm.operation!!.send()
        idle()
        val nm = shadowOf(a.getSystemService(NotificationManager::class.java))
        val reminder = nm.allNotifications.single()
        assertEquals("/dashboard", shadowOf(reminder.contentIntent).savedIntent.getStringExtra("open_path"))

        post(a, """{"cmd":"notif.test"}""")
        val test = nm.getNotification(99)
        assertEquals("/settings#notifications", shadowOf(test.contentIntent).savedIntent.getStringExtra("open_path"))

        // Turning the reminder off removes the alarm. The malformed time 7:5 is reported as 07:00,
        // not padded to 07:05.
        post(a, """{"cmd":"notif.set","reminder":false,"time":"7:5"}""")
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals("07:00", replies("notif.status").last().getString("time"))
    }

    @Test fun notificationsWithoutPermissionAskForIt() {
        val a = launch().get()
        post(a, """{"cmd":"notif.set","reminder":true,"time":"06:30"}""")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertNull(shadowOf(a.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
