/*
 * A UI test that opens MainActivity the way a bell push does and checks the notifications sheet
 * against StandIn. It seeds two notifications for sara, logs in through the container, confirms
 * the unread summary, then launches with PushOpen extras. The test waits for both items, for every
 * stored notification to be marked read, and for a tap on the title notification to leave the
 * sheet and request that title. Every wait idles the main looper before its check.
 */
package co.lorrenor.app.feature.notifications

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.push.PushOpen
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.notify
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The notifications sheet from a bell-target open against the stand-in: unread list, read on open, tap opens the target. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Nullable so close() still works when a test fails before launching an activity.
     */
    private var activity: ActivityController<MainActivity>? = null
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        // Clears the stored session so sara's login does not carry into the next test.
        runBlocking { container.tokenStore.clear() }
        ShadowLooper.idleMainLooper()
    }

    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles the main looper before each check so replies posted there are handled; gives up after
     * 10 seconds.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    @Test fun sheetListsUnreadMarksThemReadAndOpensATarget() {
        val sara = StandIn.state.user("sara")
        StandIn.state.edit {
            // Each notification carries a data map with a kind; only the second names a slug to
            // open.
            notify.add(sara, "پاسخ پشتیبانی", "تیکت شما پاسخ گرفت", mapOf("kind" to "ticket", "ticket_id" to 7))
            notify.add(sara, "قسمت تازه", "فصل دوم آمد", mapOf("kind" to "title", "slug" to "city-of-shadows"))
        }
        runBlocking { assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success) }
        // The unread count the bell's dot follows comes from the summary.
        runBlocking { assertTrue((container.notificationRepository.summary() as ApiResult.Success).data.unread_count == 2) }
        // The PushOpen extras name a bell target, which makes the activity open the notifications
        // sheet.
        activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra(PushOpen.EXTRA, "bell-1").putExtra(PushOpen.KIND, "bell")).setup()
        waitFor { has(hasText("قسمت تازه")) && has(hasText("پاسخ پشتیبانی")) }
        // Opening the list marks everything read on the stand-in.
        waitFor { StandIn.state.notify.of(sara).all { it.read } }
        compose.onNodeWithText("قسمت تازه").performClick()
        waitFor { !has(hasText("پاسخ پشتیبانی")) }
        // Any logged path containing the slug shows the tap reached that title.
        waitFor { StandIn.state.log.any { it.path.contains("city-of-shadows") } }
    }
}
