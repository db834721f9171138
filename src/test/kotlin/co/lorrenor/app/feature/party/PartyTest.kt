package co.lorrenor.app.feature.party

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.SemanticsActions
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.fakeVideoDecoder
import co.lorrenor.stub.Device
import co.lorrenor.stub.PartyMember
import co.lorrenor.stub.PartyRoom
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.direct
import co.lorrenor.stub.party
import co.lorrenor.stub.profiles
import co.lorrenor.stub.setFollow
import co.lorrenor.stub.stream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Watch parties through the app (MainActivity → view models → repositories → the stand-in), with
 * the other members acting on the stand-in over HTTP with their own sessions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PartyTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as LorreNorApp
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    private val http = OkHttpClient()
    private val tokens = mutableMapOf<String, String>()

    @Before fun fresh() {
        StandIn.state.edit {
            users.forEach { it.subscription = "none" }
            party.rooms.clear()
            direct.rooms.clear()
            listOf("mina", "reza").forEach { setFollow(user("sara"), user(it), true); setFollow(user(it), user("sara"), true) }
        }
        fakeVideoDecoder()
    }

    @After fun close() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        runBlocking { app.container.tokenStore.clear() }
        ShadowLooper.idleMainLooper()
    }

    /** The app's user signs in through the app; a test (only a test) may give users a subscription. */
    private fun signIn(name: String, vararg subscribed: String) = runBlocking {
        assertTrue(app.container.authRepository.login(name, SEED_PASSWORD) is ApiResult.Success)
        StandIn.state.edit { subscribed.forEach { user(it).subscription = "vip" } }
    }

    /** Another member's call on the stand-in, with a session of their own. */
    private fun call(name: String, path: String, body: String? = null): JsonObject {
        val token = tokens.getOrPut(name) { StandIn.state.edit { signIn(user(name), Device("dev-$name", "Test")).first.access } }
        val req = Request.Builder().url(StandIn.server.baseUrl + path).header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build()
        return http.newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    /** A room of [host]'s on a film, made over HTTP; its code. */
    private fun roomOf(host: String, slug: String = "along-the-night"): String =
        call(host, "api/v1/watch-party/create", """{"slug":"$slug"}""")["data"]!!.jsonObject["room"]!!.jsonObject["room_code"]!!.jsonPrimitive.content

    /** A room of the app's signed-in user on a film, made through the app's repository; its code. */
    private fun ownRoom(): String =
        (runBlocking { app.container.watchPartyRepository.create("along-the-night") } as ApiResult.Success).data.room.room_code

    private fun room(code: String) = StandIn.state.edit { party.byCode(code)!! }
    private fun statusOf(code: String, name: String) = StandIn.state.edit { party.byCode(code)!!.member(user(name))?.status }

    private fun open(route: String? = null) {
        val intent = Intent(app, MainActivity::class.java).apply { route?.let { putExtra("fp_open", it) } }
        launched += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
    }

    /** Lets [seconds] of looper time pass in small steps (with a little real time for the network), then recomposes. */
    private fun pass(seconds: Double) {
        repeat((seconds * 4).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(40) }
        compose.waitForIdle()
    }

    /** Lets answers already on their way reach the app, without moving the looper's clock (no timer fires). */
    private fun settle() = repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    private fun until(max: Int = 30, what: () -> Boolean) {
        var waited = 0.0
        while (!compose.runCatching { what() }.getOrDefault(false)) {
            assertTrue("timed out", waited < max); pass(0.5); waited += 0.5
        }
    }

    /** The window as drawn, to target/screens/[name]. */
    private fun screenshot(name: String) {
        val view = launched.last().get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens", name).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /** Clicks the control showing [text], wherever the small test screen has laid it out. */
    private fun tap(text: String) {
        val clickable = compose.onAllNodes(hasText(text) and hasClickAction())
        if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        else compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().performClick()
    }
    private fun type(label: String, text: String) = compose.onNode(hasContentDescription(label)).performTextInput(text)

    @Test fun hubListsWatchingNowAndHistoryAndJoinsByCode() {
        signIn("sara", "sara", "reza")
        val code = roomOf("reza")
        StandIn.state.edit {
            party.rooms += PartyRoom(nextId(), "OLD1", user("mina"), titles.first { it.slug == "house-in-the-fog" }, 0, 0, 1, "original")
                .apply { status = "ended"; members += PartyMember(user("sara"), "guest", "left") }
        }
        open("watchparty")
        until { shown("رضا") && shown("در امتداد شب") && shown("خانه‌ای در مه") }
        assertTrue(shown("مهمان بودید"))
        screenshot("party-hub.png")
        // A join request from the hub: the host's shell gets it (see the join-request test).
        tap("پیوستن")
        until { statusOf(code, "sara") == "requested" }
        type("کد اتاق", "NOPE")
        tap("ورود")
        until { shown("این اتاق تماشا پیدا نشد.") }
        compose.onNode(hasContentDescription("کد اتاق")).performTextClearance()
        type("کد اتاق", code)
        tap("ورود")
        until { shown("منتظر شروع تماشا توسط میزبان") }
        assertEquals("joined", statusOf(code, "sara"))
    }

    /** The host invites from the title; the invitee has no subscription, so a gift is offered (and stays unpaid). */
    @Test fun hostCreatesFromTheTitleInvitesAndIsOfferedAGift() {
        signIn("sara", "sara")
        call("mina", "api/v1/watch-party/pending-invites")
        open("movie/along-the-night")
        until { compose.onAllNodes(hasContentDescription("تماشای گروهی")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("تماشای گروهی")).performScrollTo().performClick()
        until { shown("مینا") }
        tap("مینا")
        tap("ساخت اتاق و دعوت")
        until { shown("اشتراک ندارد") }
        val r = StandIn.state.edit { party.rooms.single() }
        assertEquals("sara", r.host.username)
        assertEquals("invited", statusOf(r.code, "mina"))
        until { shown("یک‌ماهه") }
        tap("یک‌ماهه")
        until { StandIn.state.edit { profiles.checkouts.any { it.giftTo?.username == "mina" } } }
        assertEquals("none", StandIn.state.edit { user("mina").subscription })
    }

    /** The host switches the running room to another title, then invites; the gift offer checks out for that invitee. */
    @Test fun theHostSwitchesTheTitleThenInvitesFromTheRoomAndGiftsTheInvitee() {
        signIn("sara", "sara")
        val code = ownRoom()
        runBlocking { app.container.watchPartyRepository.start(room(code).id) }
        call("mina", "api/v1/watch-party/pending-invites")
        open("party/room/$code")
        until { shown("تغییر عنوان") }
        tap("تغییر عنوان")
        until { compose.onAllNodes(hasContentDescription("جستجوی عنوان")).fetchSemanticsNodes().isNotEmpty() }
        type("جستجوی عنوان", "خانه")
        until { shown("خانه‌ای در مه") }
        tap("خانه‌ای در مه")
        until { room(code).title.slug == "house-in-the-fog" && shown("خانه‌ای در مه") }
        tap("دعوت دوستان")
        // Searched for, so the small test screen's list shows her row.
        until { compose.onAllNodes(hasContentDescription("جستجوی دوستان")).fetchSemanticsNodes().isNotEmpty() }
        type("جستجوی دوستان", "mina")
        until { compose.onAllNodes(hasText("مینا") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        tap("مینا")
        tap("ارسال دعوت")
        until { statusOf(code, "mina") == "invited" && shown("یک‌ماهه") }
        tap("یک‌ماهه")
        until { StandIn.state.edit { profiles.checkouts.any { it.giftTo?.username == "mina" } } }
    }

    @Test fun theGuestsInviteModalAcceptsIntoTheLobby() {
        signIn("mina", "sara", "mina")
        val code = roomOf("sara")
        call("sara", "api/v1/watch-party/invite", """{"room_id":${room(code).id},"user_ids":[${StandIn.state.user("mina").id}]}""")
        open()
        until { shown("سارا تو را به تماشای «در امتداد شب» دعوت کرد") }
        tap("قبول")
        until { shown("ورود به اتاق") }
        tap("ورود به اتاق")
        until { shown("منتظر شروع تماشا توسط میزبان") }
        assertEquals("joined", statusOf(code, "mina"))
    }

    @Test fun theHostsShellShowsAJoinRequestAndApprovesIt() {
        signIn("sara", "sara")
        val code = ownRoom()
        call("reza", "api/v1/watch-party/request-join", """{"code":"$code"}""")
        open()
        until { shown("رضا می‌خواهد به تماشای «در امتداد شب» بپیوندد") }
        tap("پذیرفتن")
        until { statusOf(code, "reza") == "invited" }
        until { shown("کد اتاق: $code") }
    }

    @Test fun lobbyGoesPrivateApprovesKicksStartsAndTakesTheHostToTheRoom() {
        signIn("sara", "sara", "reza", "mina")
        val code = ownRoom()
        call("reza", "api/v1/watch-party/join", """{"code":"$code"}""")
        open("party/lobby/$code")
        until { shown("رضا") && shown("خصوصی کن") }
        screenshot("party-lobby.png")
        tap("خصوصی کن")
        until { room(code).isPrivate }
        // In a private room a join is a request: the host approves it, the guest comes in, the host kicks them.
        assertEquals("requested", call("mina", "api/v1/watch-party/join", """{"code":"$code"}""")["data"]!!.jsonObject["status"]!!.jsonPrimitive.content)
        until { shown("درخواست‌های پیوستن") }
        tap("پذیرفتن")
        until { statusOf(code, "mina") == "invited" }
        call("mina", "api/v1/watch-party/join", """{"code":"$code"}""")
        until { compose.onAllNodes(hasText("بیرون کردن") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("بیرون کردن") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        tap("بیرون کن")
        until { statusOf(code, "mina") == "kicked" }
        tap("شروع تماشا")
        until { shown("پایان تماشا") }
        assertEquals("live", room(code).status)
        // The seated host drives the room's timeline.
        until(60) { StandIn.state.called("api/v1/watch-party/sync").any { it.user == "sara" } }
        // A guest asks to pause; the host agrees, which pauses the room and answers the guest.
        until(60) { room(code).playback == "playing" && compose.onAllNodes(hasContentDescription("توقف")).fetchSemanticsNodes().isNotEmpty() }
        call("reza", "api/v1/watch-party/control", """{"code":"$code","payload":"{\"a\":\"pause_req\",\"reason\":\"یک لحظه\"}"}""")
        until { shown("رضا می‌خواهد پخش متوقف شود: یک لحظه") }
        tap("توقف برای همه")
        until { room(code).playback == "paused" }
        // The answer to the guest follows the pause.
        until { StandIn.state.edit { room(code).messages.any { it.user?.username == "sara" && "pause_resp" in it.body && "\"ok\":true" in it.body } } }
        // The host resumes from the control bar; the room's timeline follows.
        compose.onNode(hasContentDescription("پخش")).performSemanticsAction(SemanticsActions.OnClick)
        until { room(code).playback == "playing" }
    }

    /** The host paused at 12 s; the guest's player follows there, sees chat, asks to pause and gets the answer. */
    @Test fun theGuestFollowsTheHostAndAsksToPause() {
        signIn("mina", "sara", "mina")
        val code = roomOf("sara")
        val id = room(code).id
        runBlocking { app.container.watchPartyRepository.joinByCode(code) }
        call("sara", "api/v1/watch-party/start", """{"room_id":$id}""")
        call("sara", "api/v1/watch-party/sync", """{"room_id":$id,"position_seconds":12.0,"status":"paused"}""")
        open("party/room/$code")
        until(60) { shown("۰۰:۱۲") }
        screenshot("party-room.png")
        call("sara", "api/v1/watch-party/chat", """{"room_id":$id,"body":"سلام به همه"}""")
        until { shown("سلام به همه") }
        // The host writes after the guest's last poll, then the guest sends before the next one:
        // the next poll still brings the host's message.
        settle()
        call("sara", "api/v1/watch-party/chat", """{"room_id":$id,"body":"فیلم شروع شد"}""")
        type("پیام", "منم اینجام")
        tap("ارسال")
        compose.waitUntil(10_000) { StandIn.state.called("api/v1/watch-party/chat").any { it.user == "mina" } }
        settle()
        until { shown("فیلم شروع شد") && shown("منم اینجام") }
        tap("درخواست توقف")
        tap("ارسال درخواست")
        until { StandIn.state.called("api/v1/watch-party/control").any { it.user == "mina" && "pause_req" in it.body.toString() } }
        val mina = StandIn.state.user("mina").id
        call("sara", "api/v1/watch-party/control", """{"code":"$code","payload":"{\"a\":\"pause_resp\",\"to\":$mina,\"ok\":true}"}""")
        until { ShadowToast.getTextOfLatestToast() == "میزبان درخواست توقف شما را پذیرفت." }
    }

    // ── rules and error paths ──

    @Test fun withoutASubscriptionTheInviteLeadsToTheSubscriptionNotTheLobby() {
        signIn("mina", "sara")
        val code = roomOf("sara")
        call("sara", "api/v1/watch-party/invite", """{"room_id":${room(code).id},"user_ids":[${StandIn.state.user("mina").id}]}""")
        open()
        until { shown("اشتراک فعال لازم است") }
        // The modal's button, drawn over the shell's own subscription entry.
        compose.onAllNodes(hasText("خرید اشتراک") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        until { !shown("دعوت کرد") }
        pass(6.0)
        // Dismissed for this session: the next polls do not bring it back, and nothing was joined or declined.
        assertTrue(!shown("دعوت کرد") && !shown("ورود به اتاق"))
        assertEquals("invited", statusOf(code, "mina"))
    }

    @Test fun aDeclinedInviteTellsTheHost() {
        signIn("mina", "sara", "mina")
        val code = roomOf("sara")
        call("sara", "api/v1/watch-party/invite", """{"room_id":${room(code).id},"user_ids":[${StandIn.state.user("mina").id}]}""")
        open()
        until { shown("دعوت کرد") }
        tap("رد")
        until { statusOf(code, "mina") == "declined" }
    }

    @Test fun aKickedGuestSeesItInTheLobby() {
        signIn("mina", "sara", "mina")
        val code = roomOf("sara")
        runBlocking { app.container.watchPartyRepository.joinByCode(code) }
        open("party/lobby/$code")
        until { shown("منتظر شروع تماشا توسط میزبان") }
        call("sara", "api/v1/watch-party/kick", """{"room_id":${room(code).id},"user_id":${StandIn.state.user("mina").id}}""")
        until { shown("میزبان شما را از این اتاق بیرون کرد.") }
    }

    /** From the guest's side: the host closes the chat, then ends the party. */
    @Test fun theHostClosesTheChatThenEndsThePartyForTheGuest() {
        signIn("mina", "sara", "mina")
        val code = roomOf("sara")
        val id = room(code).id
        runBlocking { app.container.watchPartyRepository.joinByCode(code) }
        call("sara", "api/v1/watch-party/start", """{"room_id":$id}""")
        open("party/room/$code")
        until { shown("ارسال") }
        compose.onNode(hasContentDescription("پیام")).performTextInput("کسی هست؟")
        tap("ارسال")
        until { StandIn.state.edit { room(code).messages.any { it.body == "کسی هست؟" && it.user?.username == "mina" } } }
        compose.onNode(hasContentDescription("واکنش 🔥")).performSemanticsAction(SemanticsActions.OnClick)
        until { StandIn.state.edit { room(code).messages.any { it.kind == "reaction" && it.body == "🔥" && it.user?.username == "mina" } } }
        call("sara", "api/v1/watch-party/chat-toggle", """{"room_id":$id,"enabled":false}""")
        until { shown("چت توسط میزبان بسته شده است.") }
        call("sara", "api/v1/watch-party/cancel", """{"room_id":$id}""")
        until { shown("میزبان تماشا را به پایان رساند.") }
    }

    /** The host moves the series room to another episode; the guest's player opens that episode. */
    @Test fun theGuestsPlayerFollowsTheHostToAnotherEpisode() {
        signIn("mina", "sara", "mina")
        val code = roomOf("sara", "city-of-shadows")
        val id = room(code).id
        runBlocking { app.container.watchPartyRepository.joinByCode(code) }
        call("sara", "api/v1/watch-party/start", """{"room_id":$id}""")
        open("party/room/$code")
        fun minaPlays() = StandIn.state.edit { stream.playbacks.lastOrNull { it.user.username == "mina" }?.let { it.season to it.episode } }
        until(60) { minaPlays() == (1 to 1) }
        val ep2 = StandIn.state.titles.first { it.slug == "city-of-shadows" }.seasons[0].episodes[1].id
        call("sara", "api/v1/watch-party/switch-episode", """{"room_id":$id,"asset_id":$ep2,"episode_id":$ep2}""")
        until(60) { minaPlays() == (1 to 2) }
        // The guest leaves.
        tap("خروج از اتاق")
        until { statusOf(code, "mina") == "left" }
    }

    /** A "watch together" room made from a conversation opens like any party: invite, then the lobby. */
    @Test fun aWatchTogetherRoomFromADirectChatReachesTheGuestAsAnInvite() {
        signIn("mina", "sara", "mina")
        val film = StandIn.state.titles.first { it.slug == "red-planet-run" }.id
        call("sara", "api/v1/watch-party/watch-together", """{"user_id":${StandIn.state.user("mina").id},"movie_id":$film,"asset_id":$film}""")
        open()
        until { shown("سارا تو را به تماشای «فرار از سیاره‌ی سرخ» دعوت کرد") }
        tap("قبول")
        until { shown("ورود به اتاق") }
    }
}
