/*
 * Shows rememberGlassTier's name as text in a bare ComponentActivity. It checks that the tier
 * starts at Lens and falls to Blur in two cases. One is power-save mode being switched on and its
 * broadcast delivered. The other is enough slow frames reported through the window's frame-metrics
 * callback. GlassGovernor keeps its cap in a static field that outlives each test. So @After
 * zeroes GlassCapability.sampling, writes Lens back into the cap by reflection, lets Compose
 * recompose, and destroys the activity. @Before calls restartComposeDispatch for every test.
 */
package co.lorrenor.app.designsystem

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.FrameMetrics
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import co.lorrenor.app.restartComposeDispatch
import androidx.compose.ui.test.onNodeWithText
import co.lorrenor.app.designsystem.glass.GlassCapability
import co.lorrenor.app.designsystem.glass.GlassGovernor
import co.lorrenor.app.designsystem.glass.GlassTier
import co.lorrenor.app.designsystem.glass.rememberGlassTier
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.FrameMetricsBuilder

/** The glass tier drops from Lens to Blur under battery saver and under a heavy frame load. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlassTierTest {
    /**
     * An empty rule launches no activity; each test builds its own, and the rule only finds and
     * waits on its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var controller: ActivityController<ComponentActivity>

    @Before fun restart() = restartComposeDispatch()

    private fun showTier(): ComponentActivity {
        // setup() takes the activity through create, start and resume, so it is on screen before
        // content is set.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { Text("tier " + rememberGlassTier().name) }
        // Checking Lens first makes the later Blur check show a change, not the starting tier.
        compose.onNodeWithText("tier Lens").assertExists()
        return activity
    }

    @Test
    fun powerSaveLowersLensToBlur() {
        val activity = showTier()
        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The shadow only changes what isPowerSaveMode reports; the broadcast below announces the
        // change.
        shadowOf(power).setIsPowerSaveMode(true)
        // setPackage limits delivery to this app's receivers.
        activity.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED).setPackage(activity.packageName))
        // Delivers the queued broadcast on the main looper before the tier is checked.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("tier Blur").assertExists()
    }

    @Test
    fun heavyFrameLoadStepsLensDownToBlur() {
        val activity = showTier()
        // The frame test raises GlassCapability.sampling; resetGovernor sets it back to 0.
        GlassCapability.sampling.incrementAndGet()
        // Past the governor's three-second grace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val window = shadowOf(activity.window)
        // 26 ms frames, all of it rendering: slow. 47 of 120 is not enough, the 48th is.
        val slow = FrameMetricsBuilder()
            .setMetric(FrameMetrics.COMMAND_ISSUE_DURATION, 18_000_000L)
            .setMetric(FrameMetrics.SWAP_BUFFERS_DURATION, 8_000_000L)
            .build()
        // Smooth frames carry only an 8 ms total duration.
        val smooth = FrameMetricsBuilder().setMetric(FrameMetrics.TOTAL_DURATION, 8_000_000L).build()
        // 73 smooth plus 47 slow make 120 frames, 47 of them slow, and the tier must still be
        // Lens.
        repeat(73) { window.reportOnFrameMetricsAvailable(smooth) }
        repeat(47) { window.reportOnFrameMetricsAvailable(slow) }
        compose.onNodeWithText("tier Lens").assertExists()
        // The 48th slow frame tips the tier to Blur.
        window.reportOnFrameMetricsAvailable(slow)
        compose.onNodeWithText("tier Blur").assertExists()
    }

    @After
    fun resetGovernor() {
        GlassCapability.sampling.set(0)
        // The governor is process-wide: put its cap back for the next test.
        @Suppress("UNCHECKED_CAST")
        val cap = GlassGovernor::class.java.getDeclaredField("capState").apply { isAccessible = true }
            .get(null) as MutableState<GlassTier>
        cap.value = GlassTier.Lens
        // Sends the write made outside any composition to its observers, so the tier text
        // recomposes.
        Snapshot.sendApplyNotifications()
        // Recomposed while this test's frame clock still runs; a later test could not.
        compose.waitForIdle()
        // Destroyed, so no later test waits on this activity's composition.
        controller.destroy()
        // Runs the destroy's queued main-looper work before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
