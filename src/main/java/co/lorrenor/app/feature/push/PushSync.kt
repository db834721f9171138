package co.lorrenor.app.feature.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.data.ApiResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pulls the push feed once, posts new notifications and updates the stored
 * sync state.
 */
object PushSync {

    // Serialises concurrent runs.
    private val lock = Mutex()

    /** @return true when the feed was fetched and the stored state updated. */
    suspend fun run(ctx: Context): Boolean = lock.withLock {
        val app = ctx.applicationContext as? LorreNorApp ?: return false
        val container = app.container
        // Loaded first so isLoggedIn() sees the persisted token.
        container.tokenStore.load()
        val store = PushStore(app)
        val poster = PushPoster(app, store)
        if (!container.tokenStore.isLoggedIn) {
            // Nobody is signed in: clear whatever the previous account left behind.
            if (store.account != 0 || store.cursor != null) {
                poster.cancelAll()
                store.reset(0)
            }
            PushScheduler.cancel(app)
            return false
        }
        // Scheduled before the fetch, so a failed fetch still leaves the next run queued.
        PushScheduler.schedule(app)
        val result = container.notificationRepository
            .pushFeed(store.cursor.orEmpty())
        // Cursor and lastSyncAt stay untouched on failure, so the next run retries from the same
        // point.
        if (result !is ApiResult.Success) return false
        val feed = result.data
        val now = System.currentTimeMillis()

        // The feed belongs to a different account: drop the old notifications
        // and start over from this feed's cursor without posting anything.
        if (feed.user != 0 && feed.user != store.account) {
            poster.cancelAll()
            store.reset(feed.user)
            if (feed.cursor.isNotBlank()) store.cursor = feed.cursor
            store.lastSyncAt = now
            return true
        }
        // Without a stored cursor this is the first pull: it only sets the
        // baseline and neither posts nor reconciles notifications.
        val firstPull = store.cursor == null
        if (!firstPull && NotificationManagerCompat.from(app).areNotificationsEnabled()) {
            poster.post(feed.items, PushForeground.visible, PushForeground.openThread)
        }

        // Runs even when notifications are disabled; only posting depends on that setting.
        if (!firstPull) poster.reconcile(feed.active.toSet())
        // A blank cursor keeps the stored one; after a blank first pull the next pull is still a
        // first pull.
        if (feed.cursor.isNotBlank()) store.cursor = feed.cursor
        store.lastSyncAt = now
        return true
    }
}
