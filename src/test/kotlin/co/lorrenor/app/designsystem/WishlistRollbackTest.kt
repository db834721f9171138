/*
 * Signs sara in through the container, launches MainActivity, opens the films tab and waits for
 * the title with slug laughter-bazaar to show. The title is then removed from StandIn's catalog,
 * so the app still shows a title the server no longer has. The test taps the title's heart and
 * checks four things. StandIn answered the toggle with 404. No in-list heart remains under the
 * title. The not-in-list heart is there again. StandIn's wishlist for sara lacks the title's id.
 */
package co.lorrenor.app.designsystem

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.catalog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** A wishlist toggle the server turns down leaves the poster's heart as it was. */
@RunWith(RobolectricTestRunner::class)
class WishlistRollbackTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Built per test but set up only after login, so the app launches with a stored session.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java)

    // Destroyed, so no later test waits on this activity's composition.
    @After fun close() {
        // Destroying the activity and idling the main looper lets its queued work finish before
        // the next test.
        activity.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds heart buttons whose parent node carries the title's text; inList picks which content
     * description, i.e. which heart state, to match.
     */
    private fun hearts(titleFa: String, inList: Boolean) = compose.onAllNodes(
        hasContentDescription(if (inList) "حذف از علاقه‌مندی‌ها" else "افزودن به علاقه‌مندی‌ها") and hasParent(hasText(titleFa)),
    )

    @Test fun refusedToggleRollsTheHeartBack() {
        val state = StandIn.state
        runBlocking {
            val app = RuntimeEnvironment.getApplication() as LorreNorApp
            assertTrue(app.container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
        }
        activity.setup()
        // Waits up to 15 seconds for the bottom bar's films item to exist before tapping it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("فیلم‌ها")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("فیلم‌ها").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("بازار خنده").fetchSemanticsNodes().isNotEmpty() }
        // Taken down on the server while the feed still shows it.
        val title = state.edit { titles.first { it.slug == "laughter-bazaar" }.also { titles.remove(it) } }
        // The heart is in its not-in-list state before the tap.
        hearts("بازار خنده", inList = false)[0].performClick()
        compose.waitUntil(15_000) { state.called("api/v1/wishlist/toggle").isNotEmpty() }
        // single() also checks that exactly one toggle request reached StandIn.
        assertEquals(404, state.called("api/v1/wishlist/toggle").single().status)
        // Waits until no heart under the title shows the in-list state, i.e. the toggle was rolled
        // back.
        compose.waitUntil(15_000) { hearts("بازار خنده", inList = true).fetchSemanticsNodes().isEmpty() }
        hearts("بازار خنده", inList = false)[0].assertExists()
        // orEmpty covers sara having no wishlist entry at all.
        assertTrue(title.id !in state.catalog.wishlist[state.user("sara").id].orEmpty())
    }
}
