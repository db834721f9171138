/*
 * Tests downloads started from a title page under Robolectric, using OfflineStandIn's helpers.
 * openAndSettle opens a route, await polls a named condition, letSheetRise lets a bottom sheet
 * finish appearing, and engine exposes the download items, cache and library. Before each test
 * every StandIn user's subscription is reset to none and the network is marked validated; after
 * each test OfflineStandIn.closeAll runs. Assertions combine on-screen text, the engine's item
 * state and StandIn's request log.
 */
package co.lorrenor.app.offline

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.StandIn
import co.lorrenor.app.feature.offline.sizeText
import co.lorrenor.app.offline.OfflineStandIn.await
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.app.offline.OfflineStandIn.letSheetRise
import co.lorrenor.app.offline.OfflineStandIn.openAndSettle
import co.lorrenor.app.offline.OfflineStandIn.shows
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Saving from the title page: its download buttons, the quality picker and the upgrade sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3200dp")
class DownloadFromTitleTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = OfflineStandIn.closeAll()

    @Before fun fresh() {
        // Reset so a subscription granted in one test does not carry into the next.
        StandIn.state.edit { users.forEach { it.subscription = "none" } }
        OfflineStandIn.network(validated = true)
    }

    @Test fun savesAFilmInThePickedQualityWithPosterAndSubtitles() {
        OfflineStandIn.subscriber()
        compose.openAndSettle("movie/along-the-night")
        compose.await("title") { compose.shows("در امتداد شب") }
        compose.onNodeWithContentDescription("دانلود").performClick()
        compose.await("picker") { compose.onAllNodes(hasText("240p", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Lets the picker sheet finish rising before a quality row is clicked.
        compose.letSheetRise()
        compose.onNode(hasText("480p", substring = true)).performClick()
        // Passes only when there is exactly one item and it is marked done.
        compose.await("saved") { engine.items.value.singleOrNull()?.done == true }
        val item = engine.items.value.single()
        assertEquals("480p", item.title.qualityLabel)
        val asset = StandIn.state.titles.first { it.slug == "along-the-night" }.id
        // Exactly one master request was made, for variant "1".
        assertEquals(listOf("1"), StandIn.state.called("api/v1/offline/master").map { it.query["variant_id"] })
        // Ten segment fetches under the asset's v1 path returned 200.
        assertEquals(10, StandIn.state.log.count { it.path.startsWith("stub/bucket/media/$asset/v1/") && it.status == 200 })
        // Every segment sits whole in the (encrypted) cache under its offline name.
        val size = File("stubs/media/seg.ts").length()
        // Each of segments 0 to 9 must be cached over its full length, from offset 0 to the stub
        // file's size.
        assertTrue((0 until 10).all { engine.cache.isCached(OfflineStandIn.segment(asset, it), 0, size) })
        // The extras arrive after the media, so the test waits until both subtitles are in the
        // library and the poster exists as a file.
        compose.await("extras") { engine.library.get(item.title.id)!!.subtitles.size == 2 }
        assertTrue(File(engine.library.get(item.title.id)!!.posterFile).isFile)
        // The card moves from pending to ready, with its size.
        compose.openAndSettle("downloads")
        // The ready card shows sizeText of the item's totalBytes.
        compose.await("ready card") { compose.shows(sizeText(item.totalBytes), substring = true) && compose.shows("آمادهٔ تماشا") }
    }

    @Test fun savesAnEpisodeAndTheDownloadsGroupItUnderItsSeries() {
        OfflineStandIn.subscriber()
        compose.openAndSettle("movie/city-of-shadows")
        compose.await("episodes") { compose.shows("قسمت ۳") }
        // The first download button belongs to the first episode listed, which the next assertion
        // confirms as season 1, episode 1.
        compose.onAllNodesWithContentDescription("دانلود").onFirst().performClick()
        compose.await("picker") { compose.onAllNodes(hasText("480p", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.letSheetRise()
        compose.onNode(hasText("240p", substring = true)).performClick()
        compose.await("saved") { engine.items.value.singleOrNull()?.done == true }
        assertEquals(1 to 1, engine.items.value.single().title.let { it.season to it.episode })
        // Exactly one downloaded mark appears on the title page.
        compose.await("saved mark") { compose.onAllNodesWithContentDescription("دانلود شده").fetchSemanticsNodes().size == 1 }
        compose.openAndSettle("downloads")
        compose.await("series header") { compose.shows("شهر سایه‌ها") && compose.shows("۱ قسمت", substring = true) }
        compose.onNodeWithContentDescription("پخش شهر سایه‌ها · فصل ۱ · قسمت ۱").assertExists()
    }

    @Test fun withoutASubscriptionTheUpgradeSheetOpensTheSubscription() {
        OfflineStandIn.subscriber()
        // The subscription is removed after subscriber(), so the options call comes back with
        // status 403.
        StandIn.state.edit { user("sara").subscription = "none" }
        compose.openAndSettle("movie/along-the-night")
        compose.await("title") { compose.shows("در امتداد شب") }
        compose.onNodeWithContentDescription("دانلود").performClick()
        compose.await("upgrade sheet") { compose.shows("برای دانلود و تماشای آفلاین، اشتراک فعال لازم است.") }
        compose.letSheetRise()
        assertEquals(403, StandIn.state.called("api/v1/offline/options").last().status)
        // The sheet hands over to the subscription sheet.
        compose.onNodeWithText("خرید اشتراک").performClick()
        // The purchase button disappearing shows the upgrade sheet has closed and handed over to
        // the subscription sheet.
        compose.await("handed over") { !compose.shows("خرید اشتراک") }
        // A refused options call queues no download.
        assertTrue(engine.items.value.isEmpty())
    }

    @Test fun aGuestIsSentToSignIn() {
        // Clearing the tokens leaves the app as a guest.
        runBlocking { OfflineStandIn.app.container.tokenStore.clear() }
        val asked = StandIn.state.called("api/v1/offline/options").size
        compose.openAndSettle("movie/along-the-night")
        compose.await("title") { compose.shows("در امتداد شب") }
        compose.onNodeWithContentDescription("دانلود").performClick()
        compose.await("sign-in") { compose.shows("ورود یا ثبت‌نام") }
        // A guest is sent to sign-in without any options request, so the count is unchanged.
        assertEquals(asked, StandIn.state.called("api/v1/offline/options").size)
    }
}
