package co.lorrenor.app.offline

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.StandIn
import co.lorrenor.app.feature.offline.DlLook
import co.lorrenor.app.feature.offline.sizeText
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.stub.offline
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/** The downloads route against the stand-in: the cards' controls and the space bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The waiting glyph turns for ever, so the clock is moved by hand while [check] is awaited. */
    private fun waitFor(what: String, check: () -> Boolean) {
        compose.mainClock.autoAdvance = false
        OfflineStandIn.until(what = what) { compose.mainClock.advanceTimeBy(100); check() }
    }

    @Test fun pauseResumeRetryRemoveAndSpace() {
        // Without a usable network both downloads wait in the queue.
        OfflineStandIn.network(validated = false)
        OfflineStandIn.subscriber()
        val film = OfflineStandIn.save("along-the-night")
        val failing = OfflineStandIn.save("house-in-the-fog")
        // The phone reports 2 GB free where the downloads live.
        ShadowStatFs.registerStats(engine.root, 1_000_000, 500_000, 500_000)
        val screen = OfflineStandIn.open("downloads")
        // The brand intro covers the screen until it has dissolved.
        waitFor("intro") { compose.onAllNodesWithContentDescription("سینماگاه").fetchSemanticsNodes().isEmpty() }
        waitFor("waiting cards") { compose.onAllNodesWithText("در صف؛ منتظر اینترنت").fetchSemanticsNodes().size == 2 }

        compose.onAllNodesWithText("توقف").onFirst().performClick()
        waitFor("paused") { shows("ادامه") }
        assertEquals(1, engine.items.value.count { it.look == DlLook.Paused })
        compose.onNodeWithText("ادامه").performClick()
        waitFor("resumed") { !shows("ادامه") }

        // The bucket refuses the second title's segments until told otherwise.
        StandIn.state.offline.failing += StandIn.state.titles.first { it.slug == "house-in-the-fog" }.id
        OfflineStandIn.network(validated = true)
        waitFor("one ready, one failed") { engine.item(film)?.done == true && shows("تلاش دوباره") }
        compose.onAllNodesWithContentDescription("پخش در امتداد شب").fetchSemanticsNodes().let { assertEquals(1, it.size) }

        StandIn.state.offline.failing.clear()
        compose.onNodeWithText("تلاش دوباره").performClick()
        waitFor("retried") { engine.item(failing)?.done == true && compose.onAllNodesWithContentDescription("پخش خانه‌ای در مه").fetchSemanticsNodes().isNotEmpty() }

        val used = engine.items.value.sumOf { it.downloadedBytes }
        waitFor("space bar") { shows("دانلودها: ${sizeText(used)}") && shows("آزاد: ${sizeText(engine.freeBytes())}") }

        OfflineStandIn.screenshot(screen, "downloads.png")
        // Remove takes two taps on the same card.
        compose.onAllNodesWithText("حذف").onFirst().performClick()
        waitFor("armed") { shows("حذف شود؟") }
        assertEquals(2, engine.items.value.size)
        compose.onNodeWithText("حذف شود؟").performClick()
        waitFor("removed") { engine.items.value.size == 1 }
        assertTrue(StandIn.state.log.any { it.path.startsWith("stub/bucket/") && it.status == 503 })
    }
}
