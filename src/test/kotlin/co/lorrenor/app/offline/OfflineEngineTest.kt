package co.lorrenor.app.offline

import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.offline.DlLook
import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.app.offline.OfflineStandIn.app
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.app.offline.OfflineStandIn.until
import co.lorrenor.stub.SEED_PASSWORD
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineEngineTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @Test fun downloadsIntoTheCache() {
        OfflineStandIn.network(validated = true)
        OfflineStandIn.subscriber()
        OfflineStandIn.save("along-the-night")
        until(what = "download") { engine.items.value.firstOrNull()?.look == DlLook.Done }
        val item = engine.items.value.first()
        println("item=$item")
        until(what = "extras") { engine.library.get(item.title.id)?.subtitles?.size == 2 }
        assertTrue(File(engine.library.get(item.title.id)!!.posterFile).isFile)
        assertEquals(3, StandIn.state.log.count { it.path.startsWith("stub/bucket/") })
        assertEquals(null, engine.playBlocker())
    }
}
