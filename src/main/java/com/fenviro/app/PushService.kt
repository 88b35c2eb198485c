package com.fenviro.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM pushes and turns them into tray notifications, keyed by the
 * payload's "type" ("activity", "chat" or "club").
 */
class PushService : FirebaseMessagingService() {

    // New registration token: re-register it only while signed in.
    override fun onNewToken(token: String) {
        if (Api.signedIn()) Push.send(applicationContext, token)
    }

    override fun onMessageReceived(m: RemoteMessage) {
        val c = applicationContext
        // Signed out: forget the push registration and show nothing.
        if (!Api.signedIn()) { Push.forget(c); return }

        val d = m.data
        val n = Notifier.settings(c)
        when (d["type"]) {
            "activity" -> {
                val ev = d["id"] ?: return
                // The "a:" prefix keeps activity ids apart from club announcement ids in the
                // shared seen set.
                if (!n.activity || Push.seen(c, "a:$ev")) return
                Push.markSeen(c, "a:$ev")
                // The notification id is a numeric event id modulo 1,000,000 plus 10, so 1234567
                // gives 234577. A non-numeric id always uses 2000.
                Notifier.show(
                    c, ev.toLongOrNull()?.let { (it % 1_000_000).toInt() + 10 } ?: 2000,
                    "activity_v2",
                    d["title"] ?: "New activity", d["body"] ?: "",
                    d["url"] ?: "/dashboard?tab=activities")
            }

            "chat" -> {
                // A club-chat ping: gated by the club setting, the tap lands on
                // that club's chat.
                val club = d["clubId"] ?: return
                // Chat pings are not deduplicated.
                if (!n.club) return
                // The same club always gets the same id: 5000 plus the low 16 bits of the club
                // id's hash, in the range 5000 to 70535.
                Notifier.show(
                    c, 5000 + (club.hashCode() and 0xffff),
                    "club",
                    d["title"] ?: "Club chat", d["body"] ?: "",
                    d["url"] ?: "/clubs/$club?tab=chat",
                    // Last flag: the inverse of Push.chatShouldAlert for this club.
                    !Push.chatShouldAlert(c, club))
            }

            "club" -> {
                // dedupe on the announcement id
                val id = d["id"] ?: return
                if (!n.club || Push.seen(c, id)) return
                Push.markSeen(c, id)
                // The id ranges from 3001 to 68536, taken from the low 16 bits of the announcement
                // id's hash.
                Notifier.show(
                    c, 3001 + (id.hashCode() and 0xffff),
                    "club",
                    d["title"] ?: "Fenviro", d["body"]?.takeIf { it.isNotBlank() } ?: "Open Fenviro to see it.",
                    d["url"] ?: "/clubs")
            }
        }
    }
}
