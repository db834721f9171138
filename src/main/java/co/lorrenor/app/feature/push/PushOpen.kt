package co.lorrenor.app.feature.push

import android.content.Intent
import co.lorrenor.app.data.NotificationTarget
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Cross-screen hand-off for a notification tap. The tapped [NotificationTarget] is parked in
 * [pending] together with the tap's [Tap.key], for whichever screen consumes it.
 */
object PushOpen {
    /** A tapped notification, captured the instant its Intent arrives. */
    class Tap(val key: String, val target: NotificationTarget)

    val pending = MutableStateFlow<Tap?>(null)

    // Intent extra keys.
    const val EXTRA = "fp_push_open"          // present on a notification tap
    const val KIND = "fp_push_kind"
    const val USERNAME = "fp_push_username"
    const val SLUG = "fp_push_slug"
    const val CODE = "fp_push_code"
    const val REQUESTS = "fp_push_requests"
    const val TICKET = "fp_push_ticket"
    const val URL = "fp_push_url"
    const val THREAD = "fp_push_thread"
    const val USER = "fp_push_user"

    /** Read a notification tap off an Intent (snapshotting its extras into a [Tap]) and clear
     *  it, so rotation/recreation can't replay it. True when it was a notification tap. */
    fun take(intent: Intent?): Boolean {
        if (intent == null) return false
        // The EXTRA value becomes the tap key; without it the Intent is not a notification tap.
        val key = intent.getStringExtra(EXTRA) ?: return false
        val target = NotificationTarget(
            kind = intent.getStringExtra(KIND)?.takeIf { it.isNotBlank() } ?: "none",
            username = intent.getStringExtra(USERNAME) ?: "",
            slug = intent.getStringExtra(SLUG) ?: "",
            code = intent.getStringExtra(CODE) ?: "",
            requests = intent.getBooleanExtra(REQUESTS, false),
            ticket_id = intent.getIntExtra(TICKET, 0),
            url = intent.getStringExtra(URL) ?: "",
            thread_id = intent.getIntExtra(THREAD, 0),
            user_id = intent.getIntExtra(USER, 0),
        )
        // Removing EXTRA alone is enough, since a later take on this Intent returns false at the
        // EXTRA check.
        intent.removeExtra(EXTRA)
        // Tap is not a data class, so each new Tap differs from the last and the StateFlow emits
        // even for a repeat key. An unconsumed tap is overwritten.
        pending.value = Tap(key, target)
        return true
    }
}
