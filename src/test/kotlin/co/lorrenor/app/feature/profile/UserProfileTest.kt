/*
 * Opens another user's profile through MainActivity under Robolectric and checks the follow, like,
 * reaction, suggestion, block, report, message and gift actions against StandIn's recorded state.
 * Each test creates a fresh viewer, optionally mutual friends with given seeded users, and logs it
 * in through the app before open builds the activity with a "user/{username}" route. Interaction
 * goes through Compose semantics nodes, and waitFor polls while advancing the main looper until
 * StandIn's collections or call log reflect the action. Teardown destroys the activity and clears
 * the token for the next test.
 */
package co.lorrenor.app.feature.profile

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.User
import co.lorrenor.stub.detail
import co.lorrenor.stub.direct
import co.lorrenor.stub.profiles
import co.lorrenor.stub.setFollow
import co.lorrenor.stub.social
import kotlinx.coroutines.runBlocking
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Another user's profile (route user/{username}) from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class UserProfileTest {
    /**
     * StandIn is started once for the class; tests share its state, so each builds its own viewer.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Read fresh from StandIn on every access.
     */
    private val state get() = StandIn.state
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    /**
     * Keeps names distinct when two viewers share the same nanoTime remainder.
     */
    private var n = 0

    private var activity: ActivityController<MainActivity>? = null

    /** Signs out and takes the test's activity down, so nothing of it keeps composing into the next test. */
    @After fun signOut() {
        // Skipped when no activity was opened; follows the lifecycle order.
        activity?.pause()?.stop()?.destroy()
        runBlocking { container.tokenStore.clear() }
        ShadowLooper.idleMainLooper()
    }

    /** A new viewer, signed in on the app; [friendOf] follow each other with it. */
    private fun viewer(vararg friendOf: String): User {
        // For example, a nanoTime ending in 4321 with n at 2 gives "v43212".
        val name = "v${System.nanoTime() % 1_000_000}${n++}"
        val u = state.edit { addUser(name, null, "$name@example.com", SEED_PASSWORD, "بیننده") }
        // Each named user and the viewer follow each other, so viewer("reza") makes the two mutual
        // friends.
        state.edit { friendOf.forEach { setFollow(u, user(it), true); setFollow(user(it), u, true) } }
        // Login must come before open so the activity starts with this viewer's token.
        runBlocking { assertTrue(container.authRepository.login(name, SEED_PASSWORD) is ApiResult.Success) }
        return u
    }

    private fun open(username: String) {
        // The route string after "fp_open" selects the profile of the given username.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.newIntent(Intent().putExtra("fp_open", "user/$username"))
    }

    /**
     * Returns whether any node matches, without failing, so waitFor can poll it.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper's clock moving, so a view model's debounce (a delay on Main) runs out. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    private fun waitText(text: String) = waitFor { has(hasText(text)) }
    /**
     * Taps the first of possibly several nodes with this text.
     */
    private fun tap(text: String) { waitText(text); compose.onAllNodes(hasText(text))[0].performClick() }
    /**
     * onNodeWithContentDescription needs exactly one match, so the description must be unique on
     * screen.
     */
    private fun tapDesc(desc: String) { waitFor { has(hasContentDescription(desc)) }; compose.onNodeWithContentDescription(desc).performClick() }

    @Test fun aPrivateProfileShowsItsNoticeAndAFollowBecomesARequest() {
        val me = viewer()
        val mina = state.user("mina")
        open("mina")
        waitText("حساب خصوصی")
        tap("دنبال کردن")
        waitText("درخواست ارسال شد")
        // The follow became a pending request for mina rather than a follow.
        assertTrue(me.id in state.social.requests[mina.id].orEmpty())
        assertTrue(!state.direct.follows(me, mina))
    }

    @Test fun publicProfileListsLikeOpenReactAndSuggestAFilm() {
        val me = viewer("reza")
        val list = state.detail.lists.first { it.owner.username == "reza" }
        // Six more likes make the list's chip read «۷», unlike any other count on the page.
        state.edit { list.likes += (9001..9006) }
        open("reza")
        waitText("جنایی‌های شبانه")
        // Requiring a click action picks the like chip and not plain text showing the same digit.
        compose.onAllNodes(hasText("۷") and hasClickAction())[0].performClick()
        // The like is recorded on the same list object.
        waitFor { me.id in list.likes }
        tap("جنایی‌های شبانه")
        waitText("شهر سایه‌ها")
        // The last "بستن" node found is tapped to close the list view.
        compose.onAllNodes(hasContentDescription("بستن")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

        tapDesc("پیشنهاد بیشتر")
        tap("ارسال واکنش")
        tap("گل")
        // The reaction is stored with type "flower" and this viewer as sender.
        waitFor { state.edit { social.reactions.any { it.from == me && it.type == "flower" } } }

        tapDesc("پیشنهاد بیشتر")
        tap("فیلم پیشنهاد دهید")
        waitFor { has(hasSetTextAction() and hasAnySibling(hasText("نام فیلم یا سریال…"))) }
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("نام فیلم یا سریال…"))).performTextReplacement("بازار")
        tap("بازار خنده")
        // The suggestion is stored as a recommendation from this viewer to reza.
        waitFor { state.edit { detail.recommendations.any { it.from == me && it.to.username == "reza" } } }
    }

    @Test fun messageOpensTheChatAndTheMoreSheetBlocksAndReports() {
        val me = viewer("reza")
        val reza = state.user("reza")
        open("reza")
        tapDesc("بیشتر")
        tap("گزارش کاربر")
        // The report names this viewer as reporter and reza's id as the reported user.
        waitFor { state.edit { direct.reports.any { it.reporter == me && it.userId == reza.id } } }
        tapDesc("بیشتر")
        tap("مسدود کردن")
        // Blocking adds reza to this viewer's block set; the same menu then offers unblocking.
        waitFor { reza.id in state.direct.blocks[me.id].orEmpty() }
        tapDesc("بیشتر")
        tap("رفع مسدودی")
        // Unblocking removes reza again, so the message button below still reaches the chat.
        waitFor { reza.id !in state.direct.blocks[me.id].orEmpty() }
        tap("پیام")
        // Opening the chat is detected as any api/v1/direct/ request made as this viewer.
        waitFor { state.log.any { it.path.startsWith("api/v1/direct/") && it.user == me.username } }
    }

    @Test fun aGiftStartsTheCheckoutForThatUserAndStaysUnpaid() {
        val me = viewer()
        open("reza")
        tapDesc("هدیه اشتراک")
        tap("یک‌ماهه")
        // The checkout appears with this viewer as buyer.
        waitFor { state.edit { profiles.checkouts.any { it.buyer == me } } }
        // The last checkout is taken as the one just started.
        val c = state.profiles.checkouts.last()
        assertEquals("monthly", c.planKey)
        assertEquals("reza", c.giftTo?.username)
        // Starting a gift checkout changes neither reza's subscription nor the buyer's.
        assertEquals("none", state.user("reza").subscription)
        assertEquals("none", me.subscription)
    }
}
