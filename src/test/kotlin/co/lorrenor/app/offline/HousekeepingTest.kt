package co.lorrenor.app.offline

import co.lorrenor.app.StandIn
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.app.offline.OfflineStandIn.until
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keep-days and delete-watched, applied when the engine checks in. */
@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @Test fun oldAndWatchedTitlesGoWhileTheRestStay() {
        OfflineStandIn.network(validated = true)
        OfflineStandIn.subscriber()
        val old = OfflineStandIn.save("along-the-night")
        val watched = OfflineStandIn.save("house-in-the-fog")
        val kept = OfflineStandIn.save("laughter-bazaar")
        until(what = "saved") { listOf(old, watched, kept).all { engine.item(it)?.done == true } }

        engine.settings.keepDays = 7
        engine.settings.deleteWatched = true
        // Finished eight days ago and never played since; the other one played to its end.
        engine.library.update(old) { it.copy(completedAt = System.currentTimeMillis() - 8 * 86_400_000L) }
        engine.savePosition(watched, 19_500, 20_000)
        engine.savePosition(kept, 5_000, 20_000)
        // Off the main thread, which the check-in hands its result back to.
        Thread { runBlocking { engine.checkIn(force = true) } }.start()
        until(what = "housekeeping") { engine.items.value.size == 1 }
        assertEquals(listOf(kept), engine.library.titles.value.map { it.id })
        assertEquals(5_000L, engine.library.get(kept)!!.positionMs)
    }
}
