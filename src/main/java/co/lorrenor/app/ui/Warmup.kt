package co.lorrenor.app.ui

import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.DirectThreadsData
import co.lorrenor.app.data.GenresData
import co.lorrenor.app.data.HomeData
import co.lorrenor.app.data.MovieDetailData
import co.lorrenor.app.data.MoviesData
import co.lorrenor.app.data.NotificationsData
import co.lorrenor.app.data.SnapshotStore

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A single, bounded round of background cache warming after Home has loaded.
 *
 * It runs once, in the background:
 *  - It waits briefly first.
 *  - It only fetches things that are actually stale, so a relaunch re-warms
 *    almost nothing.
 *  - Every fetch is gated by [SnapshotStore.ageOf] and goes through a plain
 *    repository call before being written to the snapshot store.
 */
object Warmup {

    /**
     * One minute in milliseconds. Thresholds below are 30 min for catalogs, 6 h (21,600,000 ms)
     * for genres, 1 h for titles and 2 min for inboxes.
     */
    private const val MIN = 60_000L

    /** Guards against running more than once until [reset]. */
    private val started = AtomicBoolean(false)

    /**
     * Kick off a warm round after Home has loaded. Safe to call repeatedly: only
     * the first call does anything until [reset]. Returns immediately — the work
     * happens on the application scope, never blocking the caller.
     */
    fun afterHome(container: AppContainer, home: HomeData) {
        // compareAndSet lets only one of several concurrent callers launch a round.
        if (!started.compareAndSet(false, true)) return
        container.appScope.launch {
            // Failures are swallowed and started stays true, so a failed round is not retried
            // until reset.
            runCatching { warm(container, home) }
        }
    }

    /** Re-arms warming. */
    internal fun reset() {
        started.set(false)
    }

    private suspend fun warm(container: AppContainer, home: HomeData) {
        // Wait briefly before warming.
        delay(1_500)

        val store = container.snapshots
        val content = container.contentRepository
        // Read once before fetching, so every write in this round carries the same epoch even if
        // the store's epoch moves meanwhile.
        val epoch = store.epoch

        // 1. Both catalogs (first page).
        for (source in listOf("movie", "series")) {
            if (store.ageOf(SnapshotStore.catalog(source)) > 30 * MIN) {
                val query = CatalogViewModel.firstPageQuery(source)
                (content.movies(query) as? ApiResult.Success)?.let {
                    store.write(SnapshotStore.catalog(source), MoviesData.serializer(), it.data, epoch)
                }
            }
        }

        // 2. Genres.
        if (store.ageOf("genres") > 6 * 60 * MIN) {
            (content.genres() as? ApiResult.Success)?.let {
                store.write("genres", GenresData.serializer(), it.data, epoch)
            }
        }

        // 3. Detail for the first few titles of the first non-empty rail.
        //    Iterate sequentially and only top up what is stale.
        val topItems = home.rails.firstOrNull { it.items.isNotEmpty() }
            ?.items?.take(3)
            .orEmpty()
        // At most three requests, made one after another.
        for (item in topItems) {
            val key = SnapshotStore.title(item.slug)
            if (item.slug.isNotBlank() && store.ageOf(key) > 60 * MIN) {
                (content.movieDetail(item.slug) as? ApiResult.Success)?.let {
                    store.write(key, MovieDetailData.serializer(), it.data, epoch)
                }
            }
        }

        // The personal inboxes only exist for a signed-in session.
        if (!container.authRepository.isLoggedIn()) return
        // Captured before any inbox fetch; each write below compares against it.
        val sessionKey = container.tokenStore.sessionKey
        val direct = container.directRepository

        if (store.ageOf("threads") > 2 * MIN) {
            (direct.threads() as? ApiResult.Success)?.let {
                // Drops the result if the session key changed while the request was in flight, so
                // one account's threads are never written after a sign-out or switch.
                if (container.tokenStore.sessionKey == sessionKey) {
                    store.write("threads", DirectThreadsData.serializer(), it.data, epoch)
                }
            }
        }
        if (store.ageOf("requests") > 2 * MIN) {
            (direct.requests() as? ApiResult.Success)?.let {
                if (container.tokenStore.sessionKey == sessionKey) {
                    store.write("requests", DirectThreadsData.serializer(), it.data, epoch)
                }
            }
        }
        if (store.ageOf("notifications") > 2 * MIN) {
            (container.notificationRepository.list() as? ApiResult.Success)?.let {
                if (container.tokenStore.sessionKey == sessionKey) {
                    store.write("notifications", NotificationsData.serializer(), it.data, epoch)
                }
            }
        }
    }
}
