package co.lorrenor.app.offline

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import co.lorrenor.app.StandIn
import co.lorrenor.app.fakeVideoDecoder
import co.lorrenor.app.offline.OfflineStandIn.await
import co.lorrenor.app.offline.OfflineStandIn.described
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.app.offline.OfflineStandIn.openAndSettle
import co.lorrenor.app.offline.OfflineStandIn.shows
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The shelf and the offline player, with the network cut (the stand-in stopped) after saving. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineWatchTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        // The test has stopped the server already.
        @AfterClass @JvmStatic fun down() { runCatching { StandIn.stop() } }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = OfflineStandIn.closeAll()

    @Test fun theShelfPlaysASavedFilmFromThePhoneAndResumesWhereItStopped() {
        fakeVideoDecoder()
        OfflineStandIn.network(validated = true)
        OfflineStandIn.subscriber()
        val id = OfflineStandIn.save("along-the-night")
        OfflineStandIn.until(what = "saved") { engine.item(id)?.done == true && engine.library.get(id)!!.subtitles.size == 2 }
        StandIn.server.stop()

        val shelf = compose.openAndSettle("library")
        compose.await("shelf") { compose.described("پخش در امتداد شب") }
        OfflineStandIn.screenshot(shelf, "shelf.png")
        compose.onNodeWithContentDescription("پخش در امتداد شب").performClick()
        compose.await("offline player") { compose.shows("پخش از روی گوشی · بدون مصرف اینترنت") }
        // The saved Persian subtitle shows over the picture as the film plays from the cache.
        compose.await("subtitle") { compose.shows("در امتداد شب ·", substring = true) }
        compose.await("position", seconds = 60) { engine.library.get(id)!!.positionMs > 3_000 }
        shelf.get().onBackPressedDispatcher.onBackPressed()
        compose.await("left") { compose.described("پخش در امتداد شب") }
        val first = engine.library.get(id)!!.positionMs

        // Opened again, it goes on from there.
        compose.openAndSettle("offline/$id")
        compose.await("reopened") { compose.shows("پخش از روی گوشی · بدون مصرف اینترنت") }
        // Its next save is well past the first one, which a start from zero would not reach yet.
        compose.await("resumed", seconds = 60) { engine.library.get(id)!!.positionMs >= first + 4_000 }
        assertTrue(first > 3_000)

        // With the network cut, the home feed fails and offers the saved film, which plays from the phone.
        OfflineStandIn.closeAll()
        compose.openAndSettle("home")
        compose.await("offer") { compose.shows("بدون اینترنت هم می‌توانی دانلودهایت را ببینی") }
        compose.onAllNodesWithText("در امتداد شب")[0].performClick()
        compose.await("offline player from home") { compose.shows("پخش از روی گوشی · بدون مصرف اینترنت") }
    }
}
