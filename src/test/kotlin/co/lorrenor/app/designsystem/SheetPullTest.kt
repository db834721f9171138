/*
 * Renders a SolidSheet in a bare ComponentActivity and drags its title header down with moves 100
 * ms apart, counting onClose calls. A first pull of 8 × 10 dp = 80 dp must leave the count at 0
 * and the header back at its resting position. A second pull of 16 × 20 dp = 320 dp must call
 * onClose once. The activity controller is made per test instance and destroyed after each test.
 */
package co.lorrenor.app.designsystem

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import co.lorrenor.app.restartComposeDispatch
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A sheet pulled down slowly by its header springs back short of 96 dp and closes past it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SheetPullTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Incremented by the sheet's onClose; the assertions read its value directly.
     */
    private val closes = mutableStateOf(0)
    /**
     * Only builds the controller; the test's setup() call starts the activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    @Before fun restart() = restartComposeDispatch()

    // Destroyed, so no later test waits on this activity's composition.
    @After fun close() {
        activity.destroy()
        // Runs the destroy's queued main-looper work before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pulls the header down in [steps] moves of [stepDp], 100 ms apart, a frame between moves. */
    private fun pull(steps: Int, stepDp: Float) {
        val header = compose.onNodeWithText("برگه")
        // One down and one up bracket all the moves, so each call to pull is a single gesture.
        header.performTouchInput { down(center) }
        repeat(steps) {
            // Spacing moves 100 ms apart keeps the drag slow; toPx converts the step with the
            // test's density.
            header.performTouchInput { advanceEventTime(100); moveBy(Offset(0f, stepDp.dp.toPx())) }
            // Lets a frame run after each move so the sheet follows the drag.
            compose.waitForIdle()
        }
        header.performTouchInput { up() }
        // Waits for the sheet to settle, whether it springs back or closes.
        compose.waitForIdle()
    }

    @Test
    fun slowPullClosesOnlyPastThreshold() {
        activity.setup().get().setContent {
            SolidSheet(title = "برگه", onClose = { closes.value++ }) { Text("محتوا") }
        }
        // The header's resting position, taken before any drag.
        val rest = compose.onNodeWithText("برگه").fetchSemanticsNode().positionInRoot
        pull(steps = 8, stepDp = 10f)
        assertEquals(0, closes.value)
        // After an 80 dp pull, below 96 dp, the header is back exactly where it started.
        assertEquals(rest, compose.onNodeWithText("برگه").fetchSemanticsNode().positionInRoot)
        // 320 dp is well past 96 dp.
        pull(steps = 16, stepDp = 20f)
        assertEquals(1, closes.value)
    }
}
