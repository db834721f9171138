/*
 * Tests the people screen of MainActivity under Robolectric at an 800dp-wide, 2400dp-tall size.
 * Each test adds a fresh viewer account to StandIn.state, signs it in and opens MainActivity with
 * the people route as an fp_open extra. It then matches Compose semantics nodes by text while
 * polling StandIn's request log and its follow and request tables. Waits move the looper's clock
 * forward, so a debounced search actually fires.
 */
package co.lorrenor.app.feature.social

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.Device
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.User
import co.lorrenor.stub.direct
import co.lorrenor.stub.social
import kotlinx.coroutines.runBlocking
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The people route: discover, online, search and follow, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class PeopleTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val state get() = StandIn.state
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    /**
     * Appended to each username, so two viewers made in the same test class never collide, even
     * when nanoTime repeats its last six digits.
     */
    private var n = 0

    private var activity: ActivityController<MainActivity>? = null

    /** Signs out and takes the test's activity down, so nothing of it keeps composing into the next test. */
    @After fun signOut() {
        activity?.pause()?.stop()?.destroy()
        runBlocking { container.tokenStore.clear() }
        // Drains the main looper so callbacks queued by destroy and sign-out run before the next
        // test starts.
        ShadowLooper.idleMainLooper()
    }

    private fun viewer(): User {
        // Example: a nanoTime of 12_345_678_901 gives 678901, and with n at 0 the name is
        // p6789010.
        val name = "p${System.nanoTime() % 1_000_000}${n++}"
        val u = state.edit { addUser(name, null, "$name@example.com", SEED_PASSWORD, "جوینده") }
        // Signs in with the same SEED_PASSWORD the account was just created with.
        runBlocking { assertTrue(container.authRepository.login(name, SEED_PASSWORD) is ApiResult.Success) }
        return u
    }

    private fun openPeople() {
        // The route is delivered through newIntent after setup, so the activity starts normally
        // and then handles the fp_open extra.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.newIntent(Intent().putExtra("fp_open", "people"))
    }

    /**
     * True as soon as at least one node in the merged tree matches.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper's clock moving, so a view model's debounce (a delay on Main) runs out. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    private fun waitText(text: String) = waitFor { has(hasText(text)) }

    @Test fun discoverAndOnlineListsThenSearchOpensAUser() {
        viewer()
        // reza is on a phone right now, so the stand-in counts him online.
        state.signIn(state.user("reza"), Device("reza-phone", "Pixel 8"))
        openPeople()
        waitText("مینا")
        waitText("آنلاین")
        // The name must appear at least twice, once in the discover list and once in the online
        // list.
        waitFor { compose.onAllNodes(hasText("رضا")).fetchSemanticsNodes().size >= 2 }
        // The search field is the editable node whose sibling shows the search hint text.
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("جستجوی کاربر…"))).performTextReplacement("min")
        waitFor { state.called("api/v1/users/search").any { it.query["q"] == "min" } }
        // Once results replace the lists, the online heading is gone and the match is still shown.
        waitFor { !has(hasText("آنلاین")) && has(hasText("مینا")) }
        compose.onAllNodes(hasText("مینا"))[0].performClick()
        waitFor { state.called("api/v1/users/mina").isNotEmpty() }
    }

    @Test fun followFromTheListFollowsAPublicAccountAndRequestsAPrivateOne() {
        val me = viewer()
        openPeople()
        waitText("مینا")
        // Cards run in the stand-in's order (sara, reza, mina), all in view at this width.
        compose.onAllNodes(hasText("دنبال کردن"), useUnmergedTree = true)[0].performClick()
        // Following the first card takes effect immediately, so the follow relation exists in
        // StandIn.
        waitFor { state.direct.follows(me, state.user("sara")) }
        waitText("دنبال می\u200cکنید")
        // The followed card no longer shows the follow label, so index 1 now points at the third
        // card. Its follow becomes a pending request.
        compose.onAllNodes(hasText("دنبال کردن"), useUnmergedTree = true)[1].performClick()
        // Requests are keyed by the target's id; orEmpty covers a target with no entry yet.
        waitFor { me.id in state.social.requests[state.user("mina").id].orEmpty() }
        waitText("درخواست شد")
    }
}
