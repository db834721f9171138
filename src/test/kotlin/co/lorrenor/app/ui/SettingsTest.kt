/*
 * Drives the settings screens through MainActivity against StandIn's state. A test signs the
 * seeded account in through authRepository, opens a settings route with an fp_open extra, then
 * taps controls and waits until both the UI and StandIn's records show the change. waitFor runs
 * the main looper on each poll, so coroutines resumed there after a network call go on. close
 * signs out, ends the activity and clears the two-factor and private flags, because StandIn's
 * state carries over between tests.
 */
package co.lorrenor.app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.push.PushChannels
import co.lorrenor.app.feature.push.PushStore
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.direct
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Settings from MainActivity against the stand-in: privacy, block list, password, SMS two-factor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest {
    /**
     * StandIn is started once for the class, so its state carries over between tests.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * An empty rule, because activities are launched by Robolectric; the rule is used only to
     * query and wait.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Nullable so that close can skip the teardown when a test never launched an activity.
     */
    private var activity: ActivityController<MainActivity>? = null
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    /**
     * Looked up from StandIn's state on every access, so checks see the latest stored flags.
     */
    private val sara get() = StandIn.state.user("sara")

    @After fun close() {
        // The tokens are cleared first so the next test starts signed out.
        runBlocking { container.tokenStore.clear() }
        activity?.pause()?.stop()?.destroy()
        // A two-factor account would get an SMS step at the next test's sign-in.
        StandIn.state.edit { user("sara").twoFactor = false; user("sara").private = false }
        // Runs the work that the teardown posted to the main looper.
        ShadowLooper.idleMainLooper()
    }

    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll idles the main looper before checking, for up to 10 s.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** Signs sara in and opens settings through an open request. */
    private fun openSettings() {
        // The login happens before the activity starts, so settings open for a signed-in user; the
        // test fails if the login is not a Success.
        runBlocking { assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success) }
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("fp_open", "settings")).setup()
        // The privacy row showing marks the settings screen as up.
        waitFor { has(hasText("حساب خصوصی")) }
    }

    /**
     * Matches the text field that carries the label text and accepts input, then appends the text.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    @Test fun privateSwitchIsSavedAndUnblockRemovesTheUser() {
        // getOrPut creates the block set when the account has none; the account starts blocked and
        // private, so the screen has a block to undo and a switch that is on.
        StandIn.state.edit { direct.blocks.getOrPut(sara.id) { mutableSetOf() } += user("mina").id; user("sara").private = true }
        openSettings()
        // The switch shows the stored value once the settings have loaded; a tap before then is not saved.
        waitFor { has(isToggleable() and isOn() and hasParent(hasText("حساب خصوصی"))) }
        compose.onNodeWithText("حساب خصوصی").performClick()
        // Tapping the row flips the stored flag to false, and the last POST to the profile must
        // have been answered 200.
        waitFor { !sara.private }
        assertEquals(200, StandIn.state.called("api/v1/profile").last { it.method == "POST" }.status)
        waitFor { has(hasText("لغو مسدودی")) }
        compose.onNodeWithText("لغو مسدودی").performClick()
        // The block set may be gone or empty afterwards; either counts as unblocked.
        waitFor { StandIn.state.direct.blocks[sara.id].isNullOrEmpty() }
        waitFor { !has(hasText("لغو مسدودی")) }
    }

    @Test fun passwordChangeWithAWrongCurrentOneIsRefused() {
        openSettings()
        compose.onNodeWithText("تغییر رمز عبور").performClick()
        waitFor { has(hasText("رمز فعلی")) }
        type("رمز فعلی", "not-my-password")
        type("رمز جدید", "fresh-pass-99")
        type("تکرار رمز جدید", "fresh-pass-99")
        compose.onNodeWithText("ذخیرهٔ رمز").performClick()
        waitFor { StandIn.state.called("api/v1/account/password").isNotEmpty() }
        // The wrong current password is refused with 422, and the stored password is unchanged.
        assertEquals(422, StandIn.state.called("api/v1/account/password").last().status)
        assertTrue(sara.checkPassword(SEED_PASSWORD))
        // The form stays open for another try.
        assertTrue(has(hasText("ذخیرهٔ رمز")))
    }

    @Test fun smsTwoFactorTurnsOnWithTheTextedCode() {
        openSettings()
        compose.onNodeWithText("ورود دومرحله‌ای پیامکی").performClick()
        waitFor { has(hasText("کد تأیید")) }
        // Asking for the code does not by itself turn two-factor on.
        assertFalse(sara.twoFactor)
        // The code is read from the last one StandIn recorded for the account's phone; a missing
        // phone or code fails the test here.
        type("کد تأیید", StandIn.state.lastCode(sara.phone!!)!!.code)
        compose.onNodeWithText("تأیید").performClick()
        waitFor { sara.twoFactor }
        // Confirming the code sets the flag and closes the code entry.
        waitFor { !has(hasText("کد تأیید")) }
    }

    @Test fun notificationSettingsKeepQuietHoursAndLinkAnOffChannel() {
        val app = RuntimeEnvironment.getApplication()
        // The user has turned the party channel off in the system settings.
        app.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(PushChannels.PARTY, "party", NotificationManager.IMPORTANCE_NONE))
        // Quiet hours start disabled, so enabling them is part of what the test checks.
        PushStore(app).quietEnabled = false
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("fp_open", "settings/notifications")).setup()
        waitFor { has(hasText("ساعت سکوت")) }
        // The row is matched by its text together with a click action.
        compose.onNode(hasText("ساعت سکوت") and hasClickAction()).performClick()
        waitFor { has(hasText("ساعت‌ها")) }
        compose.onNodeWithText("ساعت‌ها").performClick()
        waitFor { has(hasText("از ساعت")) }
        compose.onAllNodesWithText("+")[0].performClick()   // from 23 to 0
        compose.onAllNodesWithText("−")[1].performClick()   // until 8 to 7
        compose.onNodeWithText("تمام").performClick()
        // The summary shows the range in Persian digits, zero to seven.
        waitFor { has(hasText("\u06f0 تا \u06f7")) }
        // A new PushStore is made over the application and must read quiet hours as on, from 0 to
        // 7.
        PushStore(app).run { assertTrue(quietEnabled); assertEquals(0, quietStart); assertEquals(7, quietEnd) }
        // Tapping the channel row that shows it off must open the system settings for that
        // channel.
        compose.onNode(hasText("تماشای گروهی") and hasText("خاموش")).performClick()
        // The shadow records the intent the activity started instead of launching it.
        val link = shadowOf(activity!!.get()).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, link.action)
        assertEquals(PushChannels.PARTY, link.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
