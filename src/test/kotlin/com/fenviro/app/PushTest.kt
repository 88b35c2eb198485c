/*
 * Feeds FCM messages straight into PushService.onMessageReceived and checks which notifications
 * reach the tray, plus token handling in onNewToken. Settings saved through Notifier decide which
 * message types are shown. Sign-in state decides whether anything is shown at all and whether the
 * token stored in fenviro.push is kept.
 */
package com.fenviro.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created on first use in a test body, so after setUp has granted the permission and created
     * the channels.
     */
    private val service by lazy { Robolectric.setupService(PushService::class.java) }
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Each pair becomes a string entry in the message's data bundle.
     */
    private fun push(vararg kv: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } }))

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.channels(app)
    }

    @Test fun pushesBecomeNotificationsAsSettingsAllow() {
        signIn()
        Notifier.save(app, Notifier.Settings(false, "07:00", activity = true, club = true))
        push("type" to "activity", "id" to "1234567", "title" to "Ana ran 10 km", "url" to "/activities/1234567")
        // A repeat with the same id still leaves only one notification in the tray.
        push("type" to "activity", "id" to "1234567", "title" to "Ana ran 10 km")
        assertEquals(1, tray.allNotifications.size)
        val n = tray.getNotification(234577)
        assertEquals("/activities/1234567", shadowOf(n.contentIntent).savedIntent.getStringExtra("open_path"))

        push("type" to "chat", "clubId" to "c1", "body" to "hi")
        // Chat notifications for one club share the id 5000 plus the low 16 bits of the club id's
        // hash, so the second message updates the first.
        val first = tray.getNotification(5000 + ("c1".hashCode() and 0xffff))
        push("type" to "chat", "clubId" to "c1", "body" to "again")
        val second = tray.getNotification(5000 + ("c1".hashCode() and 0xffff))
        assertEquals(Notification.GROUP_ALERT_ALL, first.groupAlertBehavior)
        // The update is marked so that only a group summary alerts, not the chat notification
        // itself.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, second.groupAlertBehavior)

        push("type" to "club", "id" to "ann-1", "body" to " ")
        val club = tray.getNotification(3001 + ("ann-1".hashCode() and 0xffff))
        // A blank body is replaced by fallback text.
        assertEquals("Open Fenviro to see it.", club.extras.getString(Notification.EXTRA_TEXT))

        Notifier.save(app, Notifier.Settings(false, "07:00", activity = false, club = true))
        push("type" to "activity", "id" to "42")
        // With activity notifications turned off, this push is dropped.
        assertNull(tray.getNotification(52))
    }

    @Test fun signedOutShowsNothingAndForgetsTheToken() {
        app.getSharedPreferences("fenviro.push", 0).edit().putString("token", "t0").commit()
        // Signed out, the push shows nothing and clears the saved token.
        push("type" to "club", "id" to "ann-2", "body" to "x")
        assertTrue(tray.allNotifications.isEmpty())
        assertNull(app.getSharedPreferences("fenviro.push", 0).getString("token", null))
    }

    @Test fun newTokenWhileSignedInReachesTheServer() {
        signIn()
        service.onNewToken("token-1")
        // The token must reach the server and then be saved locally, and both are awaited.
        await { stub.pushTokens.contains("token-1") }
        await { app.getSharedPreferences("fenviro.push", 0).getString("token", null) == "token-1" }
    }
}
