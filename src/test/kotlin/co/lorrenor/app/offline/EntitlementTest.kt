package co.lorrenor.app.offline

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.StandIn
import co.lorrenor.app.feature.offline.export.ExportState
import co.lorrenor.app.offline.OfflineStandIn.await
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.app.offline.OfflineStandIn.openAndSettle
import co.lorrenor.app.offline.OfflineStandIn.shows
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Saved titles play only while the server says the account may watch offline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class EntitlementTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val blocked = "اشتراکت برای تماشای آفلاین فعال نیست"

    @Test fun aCheckInThatSaysNoBlocksPlayAndExportUntilRenewed() {
        OfflineStandIn.network(validated = true)
        OfflineStandIn.subscriber()
        val id = OfflineStandIn.save("along-the-night")
        OfflineStandIn.until(what = "saved") { engine.item(id)?.done == true }
        // The subscription ends; the last check was seven hours ago, so the downloads screen checks in again.
        StandIn.state.edit { user("sara").subscription = "none" }
        engine.library.entitle(engine.library.entitledUntil, System.currentTimeMillis() - Duration.ofHours(7).toMillis())
        val downloads = compose.openAndSettle("downloads")
        compose.await("notice") { compose.shows(blocked, substring = true) }
        assertEquals(listOf(200), StandIn.state.called("api/v1/offline/status").map { it.status })
        downloads.pause().stop().destroy()

        // Play opens the gate, after one forced check-in of its own.
        val player = compose.openAndSettle("offline/$id")
        compose.await("gate") { compose.shows(blocked, substring = true) && compose.shows("بازگشت") }
        compose.await("forced check-in") { StandIn.state.called("api/v1/offline/status").size == 2 }
        engine.exporter.export(id)
        compose.await("export refused") { engine.exporter.states.value[id] is ExportState.Failed }
        assertTrue((engine.exporter.states.value[id] as ExportState.Failed).message.startsWith(blocked))

        player.pause().stop().destroy()

        // Renewed, the notice's re-check on the downloads screen clears it.
        StandIn.state.edit { user("sara").subscription = "gold" }
        compose.openAndSettle("downloads")
        compose.await("notice again") { compose.shows("بررسی دوباره") }
        compose.onNodeWithText("بررسی دوباره").performClick()
        compose.await("cleared") { !compose.shows("بررسی دوباره") }
        assertEquals(null, engine.playBlocker())
    }
}
