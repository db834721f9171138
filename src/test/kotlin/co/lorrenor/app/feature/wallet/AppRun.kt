/*
 * Base class several Robolectric UI test classes extend. The companion starts StandIn once per
 * subclass, member adds and signs in a fresh account, and open starts MainActivity with an
 * optional route. The UI helpers all follow one pattern: wait through waitFor until a node
 * matches, then act on the first match. waitFor moves the main looper's clock forward 50 ms per
 * poll for up to 15 s. This lets a test call tap or type right after navigating, with no separate
 * wait.
 */
package co.lorrenor.app.feature.wallet

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.User
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the wallet, subscription, support and devices tests share: one stand-in per class, a fresh
 * signed-in member per test, MainActivity opened on a route, and the activity taken down after.
 */
abstract class AppRun {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    protected val state get() = StandIn.state
    protected val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    /**
     * Protected so a subclass can take the activity down partway through a test before reopening
     * it.
     */
    protected var activity: ActivityController<MainActivity>? = null
    /**
     * Counter appended to generated usernames so they stay distinct within a class.
     */
    private var n = 0

    @After fun takeDown() {
        activity?.pause()?.stop()?.destroy()
        runBlocking { container.tokenStore.clear() }
        // Drains the main looper so work queued by destroy and sign-out finishes before the next
        // test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A new member, signed in on the app. */
    protected fun member(nick: String = "عضو"): User {
        // Example: a nanoTime of 12_345_678_901 and n at 0 give w6789010.
        val name = "w${System.nanoTime() % 1_000_000}${n++}"
        val u = state.edit { addUser(name, null, "$name@example.com", SEED_PASSWORD, nick) }
        runBlocking { assertTrue(container.authRepository.login(name, SEED_PASSWORD) is ApiResult.Success) }
        return u
    }

    /** MainActivity, then (when given) the route an `fp_open` extra names. */
    protected fun open(route: String? = null) {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
        // With a null route MainActivity stays on its default start screen; otherwise the route
        // arrives through newIntent after setup.
        if (route != null) c.newIntent(Intent().putExtra("fp_open", route))
    }

    protected fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper's clock moving, so delays on Main run out. */
    protected fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    /**
     * Substring match, so a label that is only part of a longer text also counts.
     */
    protected fun waitText(text: String) = waitFor { has(hasText(text, substring = true)) }
    /**
     * Waits for the text, then clicks the first node in semantics order that contains it.
     */
    protected fun tap(text: String) { waitText(text); compose.onAllNodes(hasText(text, substring = true))[0].performClick() }
    /**
     * Same as tap, but matches on content description for icon-only controls.
     */
    protected fun tapLabel(label: String) { waitFor { has(hasContentDescription(label)) }; compose.onAllNodes(hasContentDescription(label))[0].performClick() }
    protected fun type(label: String, value: String) {
        // The field must be editable and carry label as its content description.
        val field = hasSetTextAction() and hasContentDescription(label)
        waitFor { has(field) }
        // onNode fails if more than one field matches. performTextReplacement replaces the whole
        // contents, so any earlier value is dropped.
        compose.onNode(field).performTextReplacement(value)
    }
}
