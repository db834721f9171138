package co.lorrenor.app.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.SessionSignals
import co.lorrenor.app.feature.push.PushOpen
import co.lorrenor.stub.Device
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.egressCountry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The shell from MainActivity against the stand-in: start, tabs, open requests, session conflict, VPN hint. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @After fun signOut() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        runBlocking { container.tokenStore.clear() }
        // Each test is a new device to the stand-in: no session of a former test is left to conflict with.
        StandIn.state.edit { sessions.forEach { it.revoked = true } }
        SessionSignals.clear()
        StandIn.state.egressCountry = "IR"
        ShadowLooper.idleMainLooper()
    }

    private fun signIn() = runBlocking {
        assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
    }

    /** Launches the activity and waits until the brand intro has handed over to the shell. */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            opened += it
            waitFor { has(hasContentDescription("خانه")) && !has(hasContentDescription("سینماگاه")) }
        }

    private fun has(m: androidx.compose.ui.test.SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper running, so coroutines resumed there (after a call) go on. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    /** Lets the start's calls all come back refused (each one raises the conflict again) before a choice. */
    private fun settle() {
        var calls = -1
        waitFor { (StandIn.state.log.size == calls).also { calls = StandIn.state.log.size; Thread.sleep(300) } }
    }
    private fun open(c: ActivityController<MainActivity>, extras: Intent.() -> Unit) = c.newIntent(Intent().apply(extras))
    private fun selected(tab: String): SemanticsNodeInteraction {
        waitFor { has(hasContentDescription(tab) and isSelected()) }
        return compose.onNode(hasContentDescription(tab) and isSelected())
    }

    @Test fun brandIntroHandsOverToHomeWithTheBars() {
        launch()
        selected("خانه").assertExists()
        compose.onNodeWithContentDescription("فیلم‌ها").assertExists()
        compose.onNodeWithContentDescription("جست‌وجو").assertExists()
    }

    @Test fun bottomBarOpensEachTabAndBackReturnsHome() {
        signIn()
        val activity = launch().get()
        for (tab in listOf("فیلم‌ها", "سریال‌ها", "پروفایل")) {
            compose.onNodeWithContentDescription(tab).performClick()
            selected(tab).assertExists()
        }
        // The profile route names the signed-in user in the top bar, read from the stand-in.
        waitFor { has(hasText("sara")) }
        assertTrue(StandIn.state.called("api/v1/me").any { it.user == "sara" && it.status == 200 })
        activity.onBackPressedDispatcher.onBackPressed()
        selected("خانه").assertExists()
    }

    @Test fun openRequestAndPushTapNavigate() {
        val controller = launch()
        open(controller) { putExtra("fp_open", "series") }
        selected("سریال‌ها").assertExists()
        open(controller) { putExtra(PushOpen.EXTRA, "dm-1"); putExtra(PushOpen.KIND, "direct") }
        selected("دایرکت").assertExists()
    }

    @Test fun displacedSessionShowsTheOtherDeviceAndKeepsThisOne() {
        signIn()
        // sara signs in on another phone, which displaces this device at the stand-in.
        StandIn.state.signIn(StandIn.state.user("sara"), Device("other-phone", "Pixel 8"))
        launch()
        waitFor { has(hasText("Pixel 8")) }
        settle()
        compose.onNodeWithText("خاتمه نشست دیگر").performClick()
        waitFor { !has(hasText("Pixel 8")) }
        assertEquals(200, StandIn.state.called("api/v1/auth/keep-this-device").last().status)
        assertTrue(container.tokenStore.isLoggedIn)
        // What the displacement refused is read again, now answered.
        waitFor { StandIn.state.called("api/v1/me").last().status == 200 }
    }

    @Test fun displacedSessionCanLogOut() {
        signIn()
        StandIn.state.signIn(StandIn.state.user("sara"), Device("other-phone", "Pixel 8"))
        launch()
        waitFor { has(hasText("خروج از حساب")) }
        settle()
        compose.onNodeWithText("خروج از حساب").performClick()
        waitFor { !has(hasText("Pixel 8")) && !container.tokenStore.isLoggedIn }
        // The server is told too, after the local sign-out.
        waitFor { StandIn.state.called("api/v1/auth/logout").isNotEmpty() }
    }

    @Test fun vpnHintShowsOnThePlayerRouteAndStaysDismissed() {
        StandIn.state.egressCountry = "DE"
        val before = StandIn.state.called("cdn-cgi/trace").size
        val controller = launch()
        assertFalse(has(hasText("وی‌پی‌ان", substring = true)))
        open(controller) { putExtra("fp_open", "watch/the-lighthouse") }
        waitFor { has(hasText("وی‌پی‌ان", substring = true)) }
        compose.onNodeWithText("×").performClick()
        waitFor { !has(hasText("وی‌پی‌ان", substring = true)) }
        // A new start within the 180 days neither asks the trace again nor shows the hint.
        val traces = StandIn.state.called("cdn-cgi/trace").size
        controller.pause().stop().destroy()
        opened -= controller
        open(launch()) { putExtra("fp_open", "watch/the-lighthouse") }
        compose.waitForIdle()
        assertFalse(has(hasText("وی‌پی‌ان", substring = true)))
        assertEquals(before + 1, traces)
        assertEquals(traces, StandIn.state.called("cdn-cgi/trace").size)
    }
}
