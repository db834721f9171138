package co.lorrenor.app.feature.home

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.catalog
import java.util.concurrent.TimeUnit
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The home route (the app's start) against the stand-in; tall enough to compose every rail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val state get() = StandIn.state
    private fun title(slug: String) = state.titles.first { it.slug == slug }

    private val app get() = RuntimeEnvironment.getApplication() as LorreNorApp

    private fun signIn(user: String) = runBlocking {
        assertTrue(app.container.authRepository.login(user, SEED_PASSWORD) is ApiResult.Success)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /** Waits for [check], letting the main looper's clock run on meanwhile. */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        check()
    }

    private lateinit var activity: ActivityController<MainActivity>

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Ends the activity (its spotlight rolls on forever) and the session, which outlives a test. */
    @After fun end() {
        if (::activity.isInitialized) activity.pause().stop().destroy()
        runBlocking { app.container.tokenStore.clear() }
        ShadowLooper.idleMainLooper()
    }

    /** The wishlist heart on the poster card of [titleFa] (cards merge their title into one node). */
    private fun heart(titleFa: String, inList: Boolean): SemanticsNodeInteraction {
        // A heart whose toggle is still in flight takes no tap: wait until it is enabled again.
        val m = hasContentDescription(if (inList) "حذف از علاقه‌مندی‌ها" else "افزودن به علاقه‌مندی‌ها") and hasParent(hasText(titleFa)) and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(m)[0]
    }

    @Test fun feedShowsSpotlightContinueWatchingAndRailsAndATapOpensTheTitle() {
        state.edit { catalog.watched(user("sara"), title("along-the-night"), 40 * 60) }
        signIn("sara")
        start()
        // The spotlight banner leads with the newest title's English name.
        waitFor("Red Planet Run")
        waitFor("ادامه\u200cی تماشا")
        compose.onNodeWithText("۷۲ دقیقه مانده").assertExists()
        compose.onNodeWithText("جنایی").assertExists()
        compose.onNodeWithText("کمدی").assertExists()

        // Warmup prefetches only the first rail's top three, so this detail call is the tap's.
        compose.onAllNodesWithText("بازار خنده")[0].performClick()
        until { state.called("api/v1/movies/laughter-bazaar").isNotEmpty() }
    }

    @Test fun failedFeedShowsTheErrorAndRetryLoadsIt() {
        val before = state.called("api/v1/home").size
        state.catalog.homeDown = true
        start()
        waitFor("سرویس موقتاً در دسترس نیست.")
        state.catalog.homeDown = false
        compose.onNodeWithText("تلاش دوباره").performClick()
        waitFor("Red Planet Run")
        assertEquals(before + 2, state.called("api/v1/home").size)
    }

    @Test fun heartAddsAndRemovesTheTitleFromTheWishlist() {
        signIn("sara")
        start()
        waitFor("بازار خنده")
        val id = title("laughter-bazaar").id
        val sara = state.user("sara").id
        heart("بازار خنده", inList = false).performClick()
        compose.waitUntil(15_000) { state.catalog.wishlist[sara].orEmpty().contains(id) }
        waitFor("بازار خنده")
        heart("بازار خنده", inList = true).performClick()
        compose.waitUntil(15_000) { state.called("api/v1/wishlist/toggle").count { it.user == "sara" } == 2 }
        assertTrue(id !in state.catalog.wishlist[sara].orEmpty())
    }

    @Test fun heartAsksAGuestToSignIn() {
        val toggles = state.called("api/v1/wishlist/toggle").size
        start()
        waitFor("بازار خنده")
        heart("بازار خنده", inList = false).performClick()
        // The sign-in route replaces home; nothing reached the stand-in's wishlist.
        until { !shows("بازار خنده") }
        assertEquals(toggles, state.called("api/v1/wishlist/toggle").size)
    }
}
