/*
 * Drives online playback end to end under Robolectric. Each test signs a seeded account in through
 * authRepository, launches MainActivity with an fp_open watch route, and then polls both the UI
 * and StandIn's request log and playback records until a condition holds. Time moves through pass,
 * which steps the main looper in quarter-second slices with short real sleeps so the player's own
 * threads can keep up. until repeats pass under a looper limit and a wall-clock limit. StandIn is
 * started once for the whole class, so fresh resets its shared state before each test and close
 * tears the activity down after it.
 */
package co.lorrenor.app.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.fakeVideoDecoder
import co.lorrenor.stub.Playback
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.stream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** Watching online: from the watch route, through PlayerViewModel and ExoPlayer, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    /**
     * StandIn runs for the whole class, so any state one test changes is still there for the next
     * unless fresh or the test itself resets it.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * The rule is empty because the activity is launched by Robolectric in open, not by the rule;
     * the rule is used only to query and wait on the Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set only by open, so close checks isInitialized for tests that fail before launching.
     */
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Read on each access from the running application, so it is the same container the activity
     * uses.
     */
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container

    /**
     * Before each test, every user loses any subscription and no heartbeat is set to expire,
     * undoing what signIn and the expiry test may have left in the shared StandIn state.
     */
    @Before fun fresh() {
        StandIn.state.edit { users.forEach { it.subscription = "none" }; stream.expireNextHeartbeat = false }
        fakeVideoDecoder()
    }

    /** The activity goes, so the player and its polling stop before the rule's last idle check. */
    @After fun close() {
        // The lifecycle is walked in order (pause, stop, destroy) so the activity shuts down as it
        // would on a device.
        if (::activity.isInitialized) activity.pause().stop().destroy()
        // Runs whatever the teardown posted to the main looper while this test still owns it.
        ShadowLooper.idleMainLooper()
    }

    /** Sara signed in through the app; a test (only a test) gives her a subscription. */
    private fun signIn(subscribed: Boolean = true) = runBlocking {
        // Signing in through the repository stores the tokens in the container before the activity
        // starts, so the app opens already signed in; the test fails at once if the login is not a
        // Success.
        assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
        // The subscription is granted only in StandIn's state, after the login, so the app learns
        // of it only from the server's answers.
        if (subscribed) StandIn.state.edit { user("sara").subscription = "vip" }
    }

    /** Opens a route the way an `fp_open` extra does. */
    private fun open(route: String) {
        // The route travels as the fp_open extra on an explicit MainActivity intent.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("fp_open", route)
        // setup() runs the activity through create, start and resume before the test continues.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
    }

    /** Lets [seconds] of (looper) time pass in small steps, so the player and the heartbeats run. */
    private fun pass(seconds: Double) {
        // The count is truncated: pass(0.5) makes 2 steps, which is 500 ms of looper time, and
        // pass(0.3) makes only 1 step.
        repeat((seconds * 4).toInt()) {
            // idleFor advances the looper's clock and runs the tasks that come due, which lets
            // heartbeat timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // A short real sleep gives the player's own threads time to answer between looper
            // steps.
            Thread.sleep(15)
        }
        compose.waitForIdle()
    }

    private fun until(maxSeconds: Int = 60, what: () -> Boolean) {
        var waited = 0.0
        // The player loads on its own threads: at least 30 s of real time too.
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            // The test fails only once both limits have run out: with until(5), 5 s of looper time
            // and 30 s of real time must both have passed before the assertion trips.
            assertTrue("timed out", waited < maxSeconds || System.currentTimeMillis() < end)
            pass(0.5); waited += 0.5
        }
    }

    /**
     * Unmerged nodes are searched, so text inside a merged parent, such as a subtitle line, is
     * still found; substring matching lets a partial cue match.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun described(label: String) = compose.onAllNodes(hasContentDescription(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** A tap off-centre on the video brings the chrome back when it has hidden itself. */
    private fun chrome(label: String) {
        // The tap is made only when the wanted control is missing, at 15% of the width and half
        // the height of the player node.
        if (!described(label)) compose.onNodeWithContentDescription("پخش‌کننده").performTouchInput { click(Offset(width * 0.15f, height * 0.5f)) }
        until(5) { described(label) }
    }

    /**
     * The newest Playback in StandIn's state; a new session (episode switch or renewal) adds one,
     * so comparing with an earlier result shows whether playback moved on.
     */
    private fun playback(): Playback = StandIn.state.stream.playbacks.last()
    private fun playing() = shown("در حال پخش")

    @Test fun playsAMovieWithHeartbeatsAndEndsOnLeave() {
        signIn()
        open("watch/along-the-night")
        // Waits until the playing label appears, which is the default of up to 60 s of looper time
        // and 30 s of real time.
        until { playing() }
        val p = playback()
        assertEquals("along-the-night", p.title.slug)
        // The player must have fetched the master playlist for the asset StandIn recorded for this
        // playback.
        assertTrue(StandIn.state.called("api/v1/stream/hls/${p.assetId}/master.m3u8").isNotEmpty())
        assertTrue(StandIn.state.log.any { it.path.endsWith(".ts") && it.status == 200 })
        // At least two positions must have been reported by heartbeats, and the second must be
        // later than the first, so playback is advancing.
        until { p.positions.size >= 2 }
        assertTrue(p.positions[1] > p.positions[0])
        // Leaving the route through back press must end the StandIn playback, with a positive end
        // position.
        activity.get().onBackPressedDispatcher.onBackPressed()
        until(10) { p.ended }
        assertTrue(p.endedAt!! > 0.0)
    }

    @Test fun playsAnEpisodeAndSwitchesFromTheEpisodesPanel() {
        signIn()
        // Season and episode travel as query parameters on the route.
        open("watch/city-of-shadows?season=1&episode=2")
        until { playing() }
        val first = playback()
        assertEquals(1 to 2, first.season to first.episode)
        // The click semantics action is invoked directly, with no touch input, so it does not
        // depend on where the node sits on screen.
        compose.onNodeWithContentDescription("قسمت‌ها").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("قسمت ۳").performSemanticsAction(SemanticsActions.OnClick)
        // Waits for a new Playback to be recorded and the playing label to show again.
        until { playback() != first && playing() }
        assertEquals(1 to 3, playback().season to playback().episode)
        // The playback that was replaced must be ended as well.
        until(10) { first.ended }
    }

    @Test fun subtitlesOnPickAndOff() {
        signIn()
        open("watch/along-the-night")
        until { playing() }
        // Persian is the default language.
        until { shown("در امتداد شب ·") }
        chrome("زیرنویس")
        compose.onNodeWithContentDescription("زیرنویس").performClick()
        compose.onNodeWithText("English").performClick()
        until { shown("Along the Night ·") }
        // Choosing a language makes the player request the subtitle for it, with lang=en in the
        // query.
        assertTrue(StandIn.state.log.any { it.path == "api/v1/stream/subtitle" && it.query["lang"] == "en" })
        chrome("زیرنویس")
        compose.onNodeWithContentDescription("زیرنویس").performClick()
        compose.onNodeWithText("خاموش").performClick()
        // Three seconds pass so that a cue, had one still been scheduled, would have appeared.
        pass(3.0)
        assertTrue(!shown("Along the Night ·") && !shown("در امتداد شب ·"))
    }

    /**
     * Native graphics mode is needed so that screenshot draws real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun locksAQualityAndGoesBackToAuto() {
        signIn()
        open("watch/along-the-night")
        until { playing() }
        val asset = playback().assetId
        chrome("کیفیت")
        screenshot("player.png")
        compose.onNodeWithContentDescription("کیفیت").performClick()
        compose.onNodeWithText("240p").performClick()
        // Choosing 240p makes the player load the index of variant 2 and then its segments.
        until { StandIn.state.called("api/v1/stream/hls/$asset/2/index.m3u8").isNotEmpty() }
        until { StandIn.state.log.any { it.path.startsWith("api/v1/stream/hls/$asset/2/seg") } }
        chrome("کیفیت")
        // The quality button now carries the locked rung as its text.
        compose.onNode(hasContentDescription("کیفیت") and hasText("240p")).assertExists()
        // A second pick moves to its own rung: the track change it makes re-pins 480p, not 240p.
        val picked = StandIn.state.log.size
        compose.onNodeWithContentDescription("کیفیت").performClick()
        compose.onNodeWithText("480p").performClick()
        until { StandIn.state.log.drop(picked).any { it.path.startsWith("api/v1/stream/hls/$asset/1/seg") } }
        chrome("کیفیت")
        compose.onNodeWithContentDescription("کیفیت").performClick()
        compose.onNodeWithText("خودکار").performClick()
        // In Auto the label names the rung that is playing.
        val before = playback().positions.size
        // A fresh heartbeat position shows that playback has continued under Auto before the label
        // is checked.
        until { playback().positions.size > before }
        chrome("کیفیت")
        compose.onNode(hasContentDescription("کیفیت") and hasText("p", substring = true)).assertExists()
    }

    /** The window as drawn, to target/screens/[name]. */
    private fun screenshot(name: String) {
        val view = activity.get().window.decorView
        // The bitmap matches the decor view's size, so the whole window is captured.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its folder is created when missing.
        val file = File("target/screens", name).apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun withoutSubscriptionTheGateOffersTheSheet() {
        signIn(subscribed = false)
        open("watch/along-the-night")
        // The gate must show, and the last stream session call must have been answered 403.
        until(10) { shown("اشتراک فعال لازم است") }
        assertEquals(403, StandIn.state.called("api/v1/stream/session").last().status)
        compose.onNodeWithText("خرید اشتراک").performClick()
        // The buy button must lead to a subscription request.
        until(10) { StandIn.state.log.any { it.path.startsWith("api/v1/subscription") } }
    }

    @Test fun aGuestMeetsTheLoginGate() {
        // Clearing the tokens makes the app start as a guest.
        runBlocking { container.tokenStore.clear() }
        open("watch/along-the-night")
        until(10) { shown("وارد حساب کاربری شوید") }
        // No session call without a user may have succeeded.
        assertTrue(StandIn.state.called("api/v1/stream/session").none { it.user == null && it.status == 200 })
        compose.onNodeWithText("ورود").performClick()
        // Tapping the login button must take the gate off screen.
        until(10) { !shown("وارد حساب کاربری شوید") }
    }

    @Test fun anExpiredSessionIsRenewedAndPlaybackGoesOn() {
        signIn()
        open("watch/along-the-night")
        until { playing() }
        val first = playback()
        until { first.positions.isNotEmpty() }
        // The next heartbeat StandIn answers will be refused, which makes the app renew the
        // session.
        StandIn.state.stream.expireNextHeartbeat = true
        until { playback() != first }
        val renewed = playback()
        until { renewed.positions.isNotEmpty() }
        // The refused heartbeat must show in the log with status 410.
        assertTrue(StandIn.state.called("api/v1/stream/heartbeat").any { it.status == 410 })
        // The renewed playback must resume at or after the last position the expired one had
        // reached.
        assertTrue(renewed.positions.last() >= first.positions.last())
        assertTrue(playing())
    }

    @Test fun ratesTheTitleFromThePlayer() {
        signIn()
        open("watch/along-the-night")
        until { playing() }
        chrome("تنظیمات پخش")
        // The settings sheet and the rating control are reached through click actions rather than
        // touches.
        compose.onNodeWithContentDescription("تنظیمات پخش").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("امتیاز ۴").performSemanticsAction(SemanticsActions.OnClick)
        until(10) { StandIn.state.called("api/v1/movies/rate").isNotEmpty() }
        val call = StandIn.state.called("api/v1/movies/rate").last()
        // The rating body value is compared as text, so it must read "4", and the call must be
        // made as the signed-in user.
        assertEquals("4", call.body["rating"].toString())
        assertEquals("sara", call.user)
    }
}
