package co.lorrenor.app.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The search drawer from the top bar's search button, and the full results route. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: ActivityController<MainActivity>

    /**
     * Ends the activity, so the home screen's endless spotlight does not keep the next test busy, and runs what it
     * left on the main looper (Compose's snapshot apply among it), which the next test's looper reset would drop.
     */
    @After fun end() {
        if (::activity.isInitialized) activity.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /** Types [text] and lets the drawer's 300 ms debounce run out. */
    private fun type(text: String) {
        field.performTextInput(text)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    }
    private fun searched(q: String) = StandIn.state.called("api/v1/search").count { it.query["q"] == q }
    private val field get() = compose.onNode(hasSetTextAction())

    private fun openDrawer() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("جست‌وجو")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("جست‌وجو").performClick()
        compose.waitUntil(15_000) { shows("نام فیلم یا سریال…") }
    }

    @Test fun suggestionsComeAfterThreeCharactersAndAPickOpensTheTitle() {
        openDrawer()
        type("خن")
        assertEquals(0, searched("خن"))
        type("د")
        // The suggestion row's meta line: type and year.
        waitFor("فیلم · ۲۰۲۰")
        assertEquals(1, searched("خند"))
        compose.onNodeWithText("فیلم · ۲۰۲۰").performClick()
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            StandIn.state.called("api/v1/movies/laughter-bazaar").isNotEmpty()
        }
    }

    @Test fun aQueryWithNoMatchIsEmptyAndSubmittingOpensTheResultsPage() {
        openDrawer()
        type("zzz")
        waitFor("نتیجه‌ای پیدا نشد. املای دیگری را امتحان کن.")
        compose.onNodeWithContentDescription("پاک کردن").performClick()
        type("bazaar")
        waitFor("فیلم · ۲۰۲۰")
        field.performImeAction()
        // The drawer closes and the results page searches the same query and lists the title.
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            searched("bazaar") == 2 && !shows("فیلم · ۲۰۲۰")
        }
        waitFor("بازار خنده")
    }
}
