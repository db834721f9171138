package co.lorrenor.app.feature.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.data.ApiResult

import kotlinx.coroutines.launch

/**
 * Handles the notification action buttons that never open the app:
 *  - REPLY: send a text message straight from the notification shade
 *    (RemoteInput)
 *  - READ: mark the conversation read and dismiss the card
 *
 * Each handler runs within `goAsync()` so the network call can finish after
 * `onReceive` returns.
 */
class PushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as? LorreNorApp ?: return
        val key = intent.getStringExtra(EXTRA_KEY).orEmpty()
        val thread = intent.getIntExtra(EXTRA_THREAD, 0)
        // A missing thread extra reads as 0, so the receiver bails out here, before goAsync(), and
        // leaves no pending result open.
        if (thread <= 0) return
        val pending = goAsync()
        app.container.appScope.launch {
            try {
                val poster = PushPoster(app, PushStore(app))
                when (intent.action ?: return@launch) {
                    ACTION_REPLY -> {
                        val reply = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(KEY_REPLY)?.toString()?.trim().orEmpty()
                        if (reply.isEmpty()) return@launch
                        // Only a Success result triggers markRead and dismissal. Any other result
                        // takes the replyFailed branch.
                        val sent = app.container.directRepository.send(thread, body = reply)
                        if (sent is ApiResult.Success) {
                            // A sent reply also marks the thread read and clears the card.
                            app.container.directRepository.markRead(thread)
                            poster.cancelKey(key)
                        } else {
                            // A failed send leaves the thread unread and the card in place. The
                            // failure is reported against the same key.
                            poster.replyFailed(key, thread)
                        }
                    }
                    ACTION_READ -> {
                        app.container.directRepository.markRead(thread)
                        poster.cancelKey(key)
                    }
                }
            } finally {
                // Runs on every path, including the early return@launch for a missing action or an
                // empty reply, so the broadcast is always released.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "co.lorrenor.app.push.REPLY"
        const val ACTION_READ = "co.lorrenor.app.push.READ"
        const val EXTRA_KEY = "key"
        const val EXTRA_THREAD = "thread"
        const val KEY_REPLY = "fp_reply"
    }
}
