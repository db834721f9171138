package co.lorrenor.app.feature.catalog

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.stub.Title
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The movies and series tabs of the bottom bar, against the stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    companion object {
        @BeforeClass @JvmStatic fun up() {
            StandIn.start()
            // Thirty older films, so the movie catalogue runs past one page of 24.
            StandIn.state.edit {
                val drama = genres.first { it.slug == "drama" }
                repeat(30) { i -> titles += Title(nextId(), "archive-$i", "آرشیو ${i + 1}", "Archive ${i + 1}", 1980 + i / 3, listOf(drama), 90, 6.0, "") }
            }
        }
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: ActivityController<MainActivity>

    /** Ends the activity, so the home screen's endless spotlight does not keep the next test busy. */
    @After fun end() {
        if (::activity.isInitialized) activity.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    private fun openTab(label: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performClick()
    }

    private fun moviesCalls(param: String, value: String) =
        StandIn.state.called("api/v1/movies").count { it.query[param] == value }

    /** Scrolls to the 34th card once page 2 has brought it, and waits for the oldest film there. */
    private fun scrollToOldest() {
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("آرشیو", substring = true))).performScrollToIndex(33) }.isSuccess
        }
        waitFor("آرشیو 1")
    }

    @Test fun moviesTabPagesOnScrollAndSeriesTabListsSeries() {
        val asked = moviesCalls("page", "2")
        openTab("فیلم‌ها")
        waitFor("فرار از سیاره‌ی سرخ")
        assertEquals(false, shows("شهر سایه‌ها"))
        // Page 1 holds the 24 newest; the grid's end asks for page 2, which brings the oldest film.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("فرار از سیاره‌ی سرخ"))).performScrollToIndex(23)
        compose.waitUntil(15_000) { moviesCalls("page", "2") == asked + 1 }
        scrollToOldest()

        compose.onNodeWithContentDescription("سریال‌ها").performClick()
        waitFor("شهر سایه‌ها")
        assertEquals(false, shows("فرار از سیاره‌ی سرخ"))
    }

    /** On a tall screen page 1's end is on screen as it arrives; the next page is still asked for. */
    @Config(qualifiers = "w400dp-h1600dp-xhdpi")
    @Test fun aTallScreenAsksForTheNextPageWithoutScrolling() {
        val asked = moviesCalls("page", "2")
        openTab("فیلم‌ها")
        waitFor("فرار از سیاره‌ی سرخ")
        compose.waitUntil(15_000) { compose.waitForIdle(); moviesCalls("page", "2") == asked + 1 }
        scrollToOldest()
    }

    @Test fun pickingAGenreFiltersTheMovies() {
        openTab("فیلم‌ها")
        waitFor("بازار خنده")
        // The genre chips come from their own call.
        waitFor("کمدی")
        compose.onNodeWithText("کمدی").performClick()
        compose.waitUntil(15_000) { !shows("فرار از سیاره‌ی سرخ") }
        compose.onNodeWithText("بازار خنده").assertExists()
        val comedy = StandIn.state.genres.first { it.slug == "comedy" }.id
        assertEquals(1, moviesCalls("genre_id", "$comedy"))
    }
}
