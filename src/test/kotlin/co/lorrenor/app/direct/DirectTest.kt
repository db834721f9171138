/*
 * Runs MainActivity at 400 × 860 dp with sara signed in, opens the direct tab, and drives the
 * direct-message screens through Compose semantics. The other users act by editing StandIn's state
 * directly, and the tests read threads back from StandIn to check what the app sent. The helpers
 * do several jobs. They poll for matching nodes for up to 10 seconds and type into the first text
 * field. They advance the main looper's clock for the view models' timers. @After closes the
 * activity, clears the stored tokens, and empties StandIn's direct threads, blocks, DM policies
 * and rooms. Users made by stranger and changes to users stay in StandIn for later tests.
 */
package co.lorrenor.app.direct

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import android.content.ClipboardManager
import co.lorrenor.app.feature.direct.DirectPrefsStore
import kotlinx.coroutines.flow.first
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.direct
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Direct messages from the bottom bar's "دایرکت" tab, with sara signed in and the others acting through the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class DirectTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Read on each access, so each test reaches its own application's container.
     */
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    private val state get() = StandIn.state
    private fun user(name: String) = state.user(name)

    /**
     * Nullable so reset can run in a test that never launched the app.
     */
    private var activity: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    @After fun reset() {
        // Takes the activity through pause, stop and destroy; the safe calls skip all of it when
        // nothing was launched.
        activity?.pause()?.stop()?.destroy()
        // Clears the stored tokens so the next test's login starts with no session left from this
        // one.
        runBlocking { container.tokenStore.clear() }
        // Only the direct data is cleared; users and subscriptions are not, which is why
        // watchTogether restores sara's subscription itself and stranger reuses an existing user.
        state.edit { direct.threads.clear(); direct.blocks.clear(); direct.dmPolicy.clear(); direct.rooms.clear() }
        ShadowLooper.idleMainLooper()
    }

    /** Signs sara in, launches the app and opens the direct tab. */
    private fun openDirect() {
        // Signed in before the activity is set up, so the app launches with a session.
        runBlocking { assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { has(hasContentDescription("دایرکت")) }
        compose.onNodeWithContentDescription("دایرکت").performClick()
        waitFor { has(hasText("پیام‌ها")) }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, which
     * suits polling.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000, check)
    /** Waits for a toast; fetching the tree first lets pending recompositions (the toast effect) run. */
    private fun toast(text: String) = waitFor { has(isRoot()) && ShadowToast.getTextOfLatestToast() == text }
    /**
     * substring matches a text that is only part of a longer label.
     */
    private fun waitText(text: String, substring: Boolean = false) = waitFor { has(hasText(text, substring = substring)) }
    private fun tap(text: String) {
        waitText(text)
        // A row below a sheet's fold is scrolled into view first.
        compose.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * onFirst picks the first text field in tree order; where the film picker adds a second one,
     * the test uses onLast instead.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
    /** Lets the view models' timers (polls, debounce) run. */
    private fun later(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); compose.waitForIdle() }

    /** [from] sends [body] to [to] at the stand-in (a request when [to] does not follow [from]). */
    private fun send(from: String, to: String, body: String) = state.edit { direct.send(user(from), user(to), body) }
    /**
     * The !! assumes the thread exists; callers use it only after a message has been sent between
     * the two.
     */
    private fun thread(a: String, b: String) = state.edit { direct.between(user(a), user(b))!! }
    private fun longPress(text: String) { waitText(text); compose.onAllNodes(hasText(text)).onFirst().performTouchInput { longClick() } }
    private fun send() = compose.onNodeWithContentDescription("ارسال").performClick()
    private fun gone(text: String) = waitFor { !has(hasText(text)) }
    /** A user nobody follows, made once per stand-in. */
    private fun stranger(name: String, nick: String) = state.edit { users.firstOrNull { it.username == name } ?: addUser(name, null, null, SEED_PASSWORD, nick) }

    @Test fun startAConversation() {
        openDirect()
        type("reza")
        // One second of looper time lets the search run before the result row is tapped.
        later(1)
        tap("رضا")
        waitText("اولین پیام را تو بفرست", substring = true)
        type("سلام رضا")
        send()
        // Polls StandIn until the thread's last message is the one typed; the safe calls cover the
        // thread not existing yet.
        waitFor { state.edit { direct.between(user("sara"), user("reza"))?.messages?.lastOrNull()?.body } == "سلام رضا" }
        compose.onNodeWithContentDescription("بازگشت").performClick()
        waitText("تو: سلام رضا")
        // The search request itself reached StandIn with q=reza.
        assertTrue(state.called("api/v1/users/search").any { it.query["q"] == "reza" })
    }

    @Test fun firstMessageToAStrangerIsARequestAndHoldsTheComposer() {
        // nima is made with no followers, so sara's first message to him is sent as a request.
        stranger("nima", "نیما")
        openDirect()
        type("nima")
        later(1)
        tap("نیما")
        waitText("اولین پیام را تو بفرست", substring = true)
        type("سلام")
        send()
        waitText("پیامت به‌عنوان درخواست فرستاده شد", substring = true)
        // The thread records nima as the request's recipient.
        assertEquals(user("nima"), thread("sara", "nima").requestTo)
        // The send button is gone while the request is pending.
        assertFalse(has(hasContentDescription("ارسال")))
    }

    @Test fun refusedSendShowsWhyAndKeepsTheDraft() {
        // A closed DM policy on reza makes StandIn refuse sara's send.
        state.edit { direct.dmPolicy[user("reza").id] = "closed" }
        openDirect()
        type("reza")
        later(1)
        tap("رضا")
        type("سلام")
        send()
        toast("این کاربر پیام تازه نمی‌پذیرد.")
        // The text field still holds the typed draft after the refusal.
        assertTrue(has(hasSetTextAction() and hasText("سلام")))
        // edit returns null when no thread exists; either way no message was stored.
        assertEquals(null, state.edit { direct.between(user("sara"), user("reza")) }?.messages?.lastOrNull())
    }

    @Test fun incomingMessageArrivesByDeltaAndOpeningMarksRead() {
        // sara writes first, so reza's message lands in a thread that already exists.
        send("sara", "reza", "سلام")
        val first = send("reza", "sara", "خبر داری؟")
        openDirect()
        waitFor { has(hasContentDescription("پیام نخوانده")) }
        tap("رضا")
        waitText("خبر داری؟")
        // Opening the thread moves sara's read marker to reza's message id.
        waitFor { thread("sara", "reza").readUpTo[user("sara").id] == first.id }
        val next = send("reza", "sara", "فیلم امشب؟")
        // Three seconds of looper time let the open thread's poll fetch reza's new message.
        later(3)
        waitText("فیلم امشب؟")
        waitFor { thread("sara", "reza").readUpTo[user("sara").id] == next.id }
        compose.onNodeWithContentDescription("بازگشت").performClick()
        waitText("فیلم امشب؟")
        // Back in the inbox, the thread no longer shows the unread marker.
        assertFalse(has(hasContentDescription("پیام نخوانده")))
    }

    @Test fun replyEditReactDeleteAndCopy() {
        send("sara", "reza", "پیام اول")
        val theirs = send("reza", "sara", "سلام سارا")
        openDirect()
        tap("رضا")
        longPress("سلام سارا")
        tap("\u2764\ufe0f")
        // theirs is StandIn's own message object, so its reactions map is read as the app changes
        // it.
        waitFor { theirs.reactions[user("sara").id] == "\u2764\ufe0f" }
        longPress("سلام سارا")
        tap("کپی متن")
        // The clipboard is read from the application, where the copy action put the text.
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals("سلام سارا", clip?.getItemAt(0)?.text.toString())
        longPress("سلام سارا")
        tap("پاسخ")
        waitText("پاسخ به")
        type("جواب")
        send()
        // The banner goes once the app has the answer, so the next send is not taken for this one.
        waitFor { thread("sara", "reza").messages.last().replyTo == theirs && !has(hasText("پاسخ به")) }
        longPress("پیام اول")
        tap("ویرایش")
        // Replaces the whole field, which the edit action filled with the old text.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("پیام درست")
        send()
        waitText("ویرایش\u200cشده")
        // The thread's first message is sara's own; the same object is checked again after the
        // delete.
        val mine = thread("sara", "reza").messages.first()
        assertTrue(mine.edited && mine.body == "پیام درست")
        longPress("پیام درست")
        tap("حذف برای همه")
        waitText("این پیام حذف شد")
        // Delete for everyone marks StandIn's message deleted and the chat shows a placeholder.
        assertTrue(mine.deleted)
        longPress("جواب")
        tap("حذف برای من")
        gone("جواب")
        // Delete for me only adds sara to the message's hiddenFor set; the message stays in the
        // thread.
        assertTrue(user("sara").id in thread("sara", "reza").messages.last().hiddenFor)
    }

    @Test fun filmTagIsSentAndOpensTheTitle() {
        send("sara", "reza", "یک فیلم پیشنهاد بده")
        openDirect()
        tap("رضا")
        compose.onNodeWithContentDescription("معرفی فیلم").performClick()
        waitText("نام فیلم یا سریال…")
        // onLast picks the picker's search field, which comes after the composer in the tree.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("امتداد")
        later(1)
        tap("در امتداد شب")
        // The attached tag's remove control shows the film is attached before sending.
        waitText("حذف")
        send()
        waitFor { thread("sara", "reza").messages.last().tags.map { it.slug } == listOf("along-the-night") }
        tap("در امتداد شب")
        // Tapping the tag in the sent bubble leaves the chat, so the send button disappears.
        waitFor { !has(hasContentDescription("ارسال")) }
    }

    @Test fun requestsAcceptDeclineAndBlock() {
        stranger("nima", "نیما"); stranger("tara", "تارا")
        send("mina", "sara", "سلام از مینا")
        send("tara", "sara", "سلام از تارا")
        send("nima", "sara", "سلام از نیما")
        // A message from a user who does not follow back makes a request to sara, so mina counts
        // as one of the three requesters.
        assertEquals(user("sara"), thread("mina", "sara").requestTo)
        openDirect()
        tap("درخواست‌ها (۳)")
        // Matches an action button whose parent row contains the requester's name, so each row's
        // own button is pressed.
        fun rowAction(name: String, action: String) {
            val m = hasText(action) and hasParent(hasText(name, substring = true))
            waitFor { has(m) }
            compose.onNode(m).performClick()
        }
        rowAction("مینا", "پذیرفتن")
        // Accepting clears requestTo on the thread.
        waitFor { thread("mina", "sara").requestTo == null }
        rowAction("تارا", "حذف")
        // Removing a request marks the thread declined in StandIn.
        waitFor { thread("tara", "sara").declined }
        gone("تارا")
        tap("نیما")
        // An account gone by then can't be blocked: the chat stays and says so.
        val nima = user("nima")
        // Taking nima out of StandIn's users makes the block call fail.
        state.edit { users -= nima }
        tap("مسدود کردن")
        toast("کاربر پیدا نشد.")
        // nima is put back so the second block attempt succeeds.
        state.edit { users += nima }
        tap("مسدود کردن")
        // The block is recorded in StandIn under sara's id.
        waitFor { user("nima").id in state.edit { direct.blocks[user("sara").id].orEmpty() } }
        tap("گفتگوها")
        waitText("سلام از مینا")
        // The blocked requester's request is gone from the requests the inbox loads again.
        later(7)
        waitFor { has(hasText("درخواست‌ها")) }
    }

    @Test fun threadActionsPinMuteUnreadArchiveDelete() {
        send("sara", "reza", "سلام")
        send("reza", "sara", "خوبی؟")
        // t is StandIn's live thread, so the checks below see each change as the app makes it.
        val t = thread("sara", "reza")
        val me = user("sara").id
        openDirect()
        fun sheet(action: String) {
            waitFor { has(hasContentDescription("گزینه‌های گفتگو")) }
            compose.onNodeWithContentDescription("گزینه‌های گفتگو").performClick()
            tap(action)
        }
        // Each action is chosen from the options sheet, then StandIn is polled until that action's
        // effect is there.
        for ((action, done) in listOf<Pair<String, () -> Boolean>>(
            "سنجاق کردن" to { me in t.pinned }, "بی‌صدا کردن" to { me in t.muted },
            "علامت خوانده‌شده" to { t.readUpTo[me] == t.messages.last().id }, "بایگانی" to { me in t.archived },
        )) {
            sheet(action)
            waitFor { state.edit { done() } }
        }
        // The archive entry shows one archived thread.
        waitFor { has(hasText("بایگانی") and hasText("۱")) }
        tap("بایگانی")
        waitText("بازگشت به گفتگوها")
        // The archive's list comes from the stand-in again and still has the thread read.
        sheet("علامت نخوانده")
        waitFor { state.edit { me in t.unreadFlag } }
        sheet("علامت خوانده‌شده")
        waitFor { state.edit { me !in t.unreadFlag } }
        // Flagged unread elsewhere with no unread message, the thread comes back in the next poll
        // still marked unread; the sheet offers to mark it read, and that clears the flag.
        state.edit { t.unreadFlag += me }
        // Seven seconds of looper time let the inbox poll fetch the thread with its new flag.
        later(7)
        waitFor { has(hasContentDescription("پیام نخوانده")) }
        sheet("علامت خوانده‌شده")
        waitFor { state.edit { me !in t.unreadFlag } }
        sheet("پاک کردن برای من")
        // Clearing for sara records the last message's id, and the thread leaves her list.
        waitFor { t.clearedUpTo[me] == t.messages.last().id }
        gone("رضا")
    }

    @Test fun dmSettingsPolicyStyleTextSizeAndBlocked() {
        // mina is preset as blocked by sara, so the blocked list has one entry to remove.
        state.edit { direct.blocks[user("sara").id] = mutableSetOf(user("mina").id) }
        openDirect()
        compose.onNodeWithContentDescription("تنظیمات پیام‌ها").performClick()
        tap("هیچ‌کس")
        // Choosing the option sets sara's DM policy to closed in StandIn.
        waitFor { state.edit { direct.dmPolicy[user("sara").id] } == "closed" }
        // Reads the saved style from the same application's store; first() returns the current
        // value of the flow.
        val prefs = DirectPrefsStore(RuntimeEnvironment.getApplication())
        tap("ظاهر حباب‌ها")
        tap("اقیانوس")
        waitFor { runBlocking { prefs.style.first().mineHue } == 205f }
        tap("‹ بازگشت")
        tap("اندازه‌ی متن")
        tap("بزرگ")
        // The text-size choice is saved as the expected font scale.
        waitFor { runBlocking { prefs.style.first().fontScale } == 1.15f }
        tap("‹ بازگشت")
        tap("کاربران مسدود")
        waitText("مینا")
        tap("رفع مسدودی")
        waitText("کسی را مسدود نکرده‌ای.")
        // Unblocking also reaches StandIn, leaving sara's block set empty.
        waitFor { state.edit { direct.blocks[user("sara").id].orEmpty().isEmpty() } }
    }

    @Test fun scrollingUpLoadsOlderMessages() {
        send("sara", "reza", "شروع")
        // Forty-five messages from reza follow sara's first, 46 in all.
        for (i in 1..45) send("reza", "sara", "پیام $i")
        openDirect()
        tap("رضا")
        waitText("پیام 45")
        // An older message is not in the semantics tree until scrolling up asks for it.
        assertFalse(has(hasText("پیام 10")))
        compose.onNode(hasScrollAction()).performScrollToIndex(29)
        // A request with a before_id query shows the app asked for an older page.
        waitFor { state.called("api/v1/direct/messages").any { it.query["before_id"] != null } }
        // The older page lands in the list a moment after the stand-in answered it.
        waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToIndex(45) }.isSuccess }
        // sara's first message, the oldest of all, is now shown.
        waitText("شروع")
    }

    @Test fun watchTogetherNeedsASubscriptionThenOpensTheLobby() {
        val tagged = send("reza", "sara", "این را با هم ببینیم")
        // The message is tagged directly on StandIn's object with a title from the catalog.
        state.edit { tagged.tags = listOf(titles.first { it.slug == "along-the-night" }) }
        openDirect()
        tap("رضا")
        tap("تماشا با هم")
        toast("برای تماشای همزمان اشتراک فعال لازم است.")
        // StandIn answers 403 because sara has no subscription.
        assertEquals(403, state.called("api/v1/watch-party/watch-together").last().status)
        // The subscription sheet opens over the chat; back closes it.
        waitText("اشتراک")
        // Back goes through the activity's dispatcher, which the subscription sheet handles by
        // closing.
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        waitFor { !has(hasText("اشتراک")) }
        // Only test code may give a user a subscription.
        state.edit { user("sara").subscription = "vip" }
        // finally restores the subscription even if an assertion fails, since users stay in
        // StandIn across tests.
        try {
            tap("تماشا با هم")
            waitFor { !has(hasContentDescription("ارسال")) }
            val room = state.edit { direct.rooms.single() }
            // The single room StandIn holds has sara as host, reza as guest and the tagged title.
            assertEquals(listOf("sara", "reza", "along-the-night"), listOf(room.host.username, room.guest.username, room.title.slug))
        } finally {
            state.edit { user("sara").subscription = "none" }
        }
    }
}
