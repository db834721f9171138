/*
 * UI tests that drive MainActivity's title detail route under Robolectric and check both the
 * composed semantics and what StandIn.state recorded. Each test reaches the page through open(),
 * which destroys any earlier activity, launches a new one with an fp_open extra and waits for a
 * given text; a second open() is how a test checks that saved data comes back on reload. Signed-in
 * tests log in through the app container's authRepository before opening. Checks on server-side
 * records go through until(), which idles the main looper between polls, and read
 * StandIn.state.detail afresh on each call through d.
 */
package co.lorrenor.app.feature.detail

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.detail
import co.lorrenor.stub.str
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** What the login route shows first. */
private const val LOGIN_TEXT = "ورود یا ثبت‌نام"

/**
 * The title detail route opened through the app (an `fp_open` request to `movie/{slug}`), against
 * the stand-in. The screen is tall enough that every section of the page is composed at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3200dp")
class MovieDetailTest {
    /**
     * StandIn starts once for the whole class, so records written by one test are still there in
     * the next. Assertions such as single() on recommendations rely on no other test in this class
     * adding one.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * The empty rule launches no activity itself; the tests build MainActivity with Robolectric so
     * the intent can carry the fp_open route.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication() as LorreNorApp
    /**
     * A getter, not a stored value, so every check reads the current detail records rather than a
     * copy taken when the test began.
     */
    private val d get() = StandIn.state.detail
    /**
     * first throws NoSuchElementException when no title has the slug, which fails the test at the
     * lookup rather than at a later comparison.
     */
    private fun titleId(slug: String) = StandIn.state.titles.first { it.slug == slug }.id
    private fun userId(name: String) = StandIn.state.user(name).id

    /**
     * Logs in through the app's own repository, not the UI, so the activity launched afterwards
     * already sees a signed-in user; anything other than ApiResult.Success fails the test here.
     */
    private fun signIn(user: String) = runBlocking {
        assertTrue(app.container.authRepository.login(user, SEED_PASSWORD) is ApiResult.Success)
    }

    /**
     * Every activity open() launches is kept here until close() destroys it.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Opens `movie/[slug]` the way a notification or link does (closing what was open), and waits for [shows]. */
    private fun open(slug: String, shows: String) {
        // Closing first keeps only one MainActivity alive, so the new route starts with nothing
        // cached on screen.
        close()
        val intent = Intent(app, MainActivity::class.java).putExtra("fp_open", "movie/$slug")
        // setup() takes the activity through create, start and resume, so its content is composed
        // before waitFor begins polling.
        launched += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor(shows)
    }

    /** Closes every activity a test opened, so the watch page's polling stops before the rule's idle check. */
    @After fun close() {
        // Lifecycle order matters: pause, then stop, then destroy, as a real activity goes down.
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        // Runs whatever destroy left queued on the main looper, so it cannot spill into the next
        // test.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Throws a timeout after 15 seconds if no node shows the text; with substring set, a partial
     * match of a longer text counts.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idling the main looper on every poll lets work posted there, such as replies the screen
     * reacts to, run between checks.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); check() }
    /** Waits for a toast; idling Compose first lets the toast's effect run. */
    private fun toast(text: String) = until { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    /**
     * onNodeWithContentDescription expects exactly one match, so a label used twice on the page
     * makes the tap fail.
     */
    private fun tap(label: String): SemanticsNodeInteraction = compose.onNodeWithContentDescription(label).performClick()

    @Test fun openTitleShowsHeroCastCollectionRelatedAndAMissingSlugRetries() {
        open("along-the-night", "در امتداد شب")
        compose.onNodeWithText("Along the Night").assertExists()
        compose.onNodeWithText("درام").assertExists()
        compose.onNodeWithText("راننده‌ای شبانه", substring = true).assertExists()
        compose.onNodeWithText("پارسا کریمی").assertExists()
        compose.onNodeWithText("کالکشن شب‌های شهر").assertExists()
        compose.onNodeWithText("عناوین مرتبط").assertExists()
        compose.onNodeWithText("جنایی‌های شبانه").assertExists()

        open("no-such-title", "عنوان پیدا نشد.")
        compose.onNodeWithText("تلاش دوباره").performClick()
        // Two recorded calls mean the first load plus the one made by the retry button; the
        // not-found text must then show again.
        until { StandIn.state.called("api/v1/movies/no-such-title").size == 2 }
        waitFor("عنوان پیدا نشد.")
    }

    @Test fun ratingPersistsOnReopening() {
        signIn("sara")
        open("house-in-the-fog", "خانه‌ای در مه")
        // The star's description uses Persian digits; the stored rating is keyed by the (user id,
        // title id) pair.
        tap("۴ ستاره")
        until { d.ratings[userId("sara") to titleId("house-in-the-fog")] == 4 }
        waitFor("۴.۰ از ۵ · ۱ رأی")

        // Reopening rebuilds the page from the server, so the selected star and the summary must
        // come from the saved rating.
        open("house-in-the-fog", "خانه‌ای در مه")
        waitFor("۴.۰ از ۵ · ۱ رأی")
        compose.onNodeWithContentDescription("۴ ستاره").assertIsSelected()
        compose.onNodeWithContentDescription("۵ ستاره").assertIsNotSelected()
    }

    @Test fun privateNoteIsSavedAndComesBack() {
        signIn("sara")
        open("red-planet-run", "فرار از سیاره‌ی سرخ")
        compose.onNodeWithContentDescription("یادداشت خصوصی").performTextInput("دوباره با بچه‌ها ببینم")
        // The note is sent after 700 ms without typing.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        // The 800 ms idle above moves the looper's clock past the 700 ms pause; until() then waits
        // for the save request to reach the stored notes.
        until { d.notes[userId("sara") to titleId("red-planet-run")] == "دوباره با بچه‌ها ببینم" }
        waitFor("ذخیره شد — خصوصی و فقط برای شما")

        open("red-planet-run", "فرار از سیاره‌ی سرخ")
        waitFor("دوباره با بچه‌ها ببینم")
    }

    @Test fun commentReplyAndLikeAndABlankCommentIsNotSent() {
        signIn("sara")
        open("along-the-night", "پایانش را اصلاً حدس نمی‌زدم.")
        // Excluding the private note field leaves the comment box as the one field that takes
        // text, which onNode needs to be unique.
        val field = hasSetTextAction() and !hasContentDescription("یادداشت خصوصی")
        // Counts POSTs to the comments path in StandIn's log; a lambda, so each call recounts.
        val posts = { StandIn.state.log.count { it.path == "api/v1/movies/comments" && it.method == "POST" } }

        compose.onNode(field).performTextInput("   ")
        compose.onNodeWithText("ارسال نظر").performClick()
        compose.waitForIdle()
        // Whitespace-only input must send nothing: the POST count stays zero after the tap and an
        // idle.
        assertEquals(0, posts())

        compose.onNode(field).performTextInput("یک شب فراموش‌نشدنی")
        compose.onNodeWithText("ارسال نظر").performClick()
        waitFor("نظر شما ثبت شد و پس از تایید نمایش داده می‌شود.")
        // Reza's top-level comment; the reply button tapped next is the first on the page, and the
        // reply header that follows confirms it belongs to him.
        val rezas = d.comments.first { it.user.username == "reza" && it.parentId == null }
        compose.onAllNodesWithText("پاسخ")[0].performClick()
        waitFor("پاسخ به رضا")
        compose.onNode(field).performTextInput("با رضا موافقم")
        compose.onNodeWithText("ارسال نظر").performClick()
        until { d.comments.any { it.body == "با رضا موافقم" && it.parentId == rezas.id } }
        // The new top-level comment is stored unapproved, matching the notice shown at submission.
        assertTrue(d.comments.any { it.body == "یک شب فراموش‌نشدنی" && it.parentId == null && !it.approved })

        // The like chip is the clickable node showing zero beside reza's body text; after the tap
        // the same chip must show one, and exactly one such node.
        compose.onAllNodes(hasText("۰") and hasClickAction() and hasAnySibling(hasText(rezas.body)))[0].performClick()
        // Reads the reactions of the object captured above, keyed by sara's user id.
        until { rezas.reactions[userId("sara")] == "like" }
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("۱") and hasClickAction() and hasAnySibling(hasText(rezas.body))).fetchSemanticsNodes().size == 1
        }
    }

    @Test fun addToMyListAndCreateAListFromThePicker() {
        signIn("sara")
        open("along-the-night", "در امتداد شب")
        tap("افزودن به لیست")
        waitFor("برای آخر هفته")
        compose.onNodeWithText("برای آخر هفته").performClick()
        waitFor("به «برای آخر هفته» افزوده شد")
        // Picking an existing list adds the title's id to that list's items.
        assertTrue(titleId("along-the-night") in d.lists.first { it.title == "برای آخر هفته" }.items)

        compose.onNodeWithContentDescription("نام لیست تازه").performTextInput("شب‌های تنهایی")
        compose.onNodeWithText("ساخت و افزودن").performClick()
        waitFor("به لیست اضافه شد.")
        // A list created from the picker belongs to the signed-in user and holds exactly this
        // title.
        val made = d.lists.first { it.title == "شب‌های تنهایی" }
        assertEquals("sara", made.owner.username)
        assertEquals(listOf(titleId("along-the-night")), made.items)
    }

    @Test fun aListHoldingTheTitleOpensAndIsLiked() {
        signIn("sara")
        open("city-of-shadows", "شهر سایه‌ها")
        val list = d.lists.first { it.title == "جنایی‌های شبانه" }
        tap("لیست جنایی‌های شبانه")
        // The open list's sheet carries its title beside the card on the rail.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(list.title).fetchSemanticsNodes().size == 2 }
        // Exactly one fetch of this list, answered with 200.
        assertEquals(listOf(200), StandIn.state.called("api/v1/lists/${list.id}").map { it.status })
        // The like chip on the open list, not the one on the rail's card under the sheet.
        compose.onNode(hasText("۱") and hasClickAction() and !hasAnyAncestor(hasContentDescription("لیست ${list.title}"))).performClick()
        until { userId("sara") in list.likes }
        toast("لایک شد.")
    }

    @Test fun recommendToAFollower() {
        signIn("sara")
        open("laughter-bazaar", "بازار خنده")
        tap("پیشنهاد به دوستان")
        waitFor("@reza")
        compose.onNodeWithContentDescription("پیامی کوتاه (اختیاری)").performTextInput("حتماً ببین")
        // Followers are listed in the order they joined: reza, then mina.
        compose.onAllNodesWithText("ارسال")[0].performClick()
        waitFor("پیشنهاد فیلم ارسال شد.")
        // single() throws unless exactly one recommendation is recorded.
        val r = d.recommendations.single()
        assertEquals(listOf("sara", "reza", "حتماً ببین"), listOf(r.from.username, r.to.username, r.message))
        assertEquals(titleId("laughter-bazaar"), r.titleId)
    }

    @Test fun seriesBellAndEpisodeRequest() {
        signIn("sara")
        open("city-of-shadows", "قسمت ۳")
        compose.onNodeWithText("خبرم کن").performClick()
        waitFor("خبرم می‌کنی")
        until { (userId("sara") to titleId("city-of-shadows")) in d.bells }

        compose.onNodeWithText("درخواست قسمت جدید").performClick()
        waitFor("درخواست ثبت شد")
        waitFor("۱ درخواست")
        until { (userId("sara") to titleId("city-of-shadows")) in d.episodeRequests }
        // A request already made is not sent again; the toast says it stands.
        compose.onNodeWithText("درخواست ثبت شد").performClick()
        toast("درخواستت ثبت شده؛ قسمت جدیدی که اضافه شد خبرت می‌کنیم.")
        // The second tap sent nothing: one recorded call in all.
        assertEquals(1, StandIn.state.called("api/v1/series/episode-request").size)
    }

    @Test fun castFolderLoadsWorksAndAFailedLoadRetries() {
        // Set before the page opens; the statuses checked at the end show the first works call
        // answering 500 and the retry 200.
        d.failWorks = 1
        open("along-the-night", "پارسا کریمی")
        // The description matches by substring and must carry a click action, so the cast card is
        // picked rather than plain text with the same name.
        compose.onNode(hasContentDescription("پارسا کریمی", substring = true) and hasClickAction()).performClick()
        waitFor("این شخصیت بارگذاری نشد")
        compose.onNodeWithText("دوباره").performClick()
        waitFor("۳ اثر در فیلم‌پارتی")
        assertEquals(listOf(500, 200), StandIn.state.called("api/v1/people/works").map { it.status })
    }

    @Test fun episodePickOpensTheWatchRouteWithItsSeasonAndEpisode() {
        signIn("sara")
        open("city-of-shadows", "قسمت ۲")
        // The season chip's label uses a Latin digit, while episode labels use Persian digits.
        compose.onNodeWithText("فصل 2").performClick()
        waitFor("پایان بازی", substring = true)
        compose.onNodeWithText("قسمت ۲").performClick()
        until { StandIn.state.called("api/v1/stream/session").isNotEmpty() }
        val asked = StandIn.state.called("api/v1/stream/session").last().body
        // The session request body carries slug, season and episode, read with str; the expected
        // values are all strings.
        assertEquals(listOf("city-of-shadows", "2", "2"), listOf("slug", "season", "episode").map { asked.str(it) })
    }

    @Test fun playMeetsTheSubscriptionGateAndAGuestsPartyTapOpensLogin() {
        signIn("sara")
        open("along-the-night", "در امتداد شب")
        compose.onNodeWithText("پخش").performClick()
        waitFor("برای تماشا اشتراک فعال لازم است.")
        // Play still asks for a stream session; the subscription message is what the app shows in
        // return.
        assertEquals("along-the-night", StandIn.state.called("api/v1/stream/session").last().body.str("slug"))

        // Signed in, the party entry opens the create-and-invite sheet.
        open("along-the-night", "در امتداد شب")
        tap("تماشای گروهی")
        waitFor("تا ۶ دوست را برای تماشای هم‌زمان انتخاب کن.")

        // Logs out through the repository; the open() that follows relaunches the route as a
        // guest.
        runBlocking { app.container.authRepository.logout() }
        open("along-the-night", "در امتداد شب")
        tap("تماشای گروهی")
        // The cast name disappearing shows the detail page has been replaced before the login text
        // is checked.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("پارسا کریمی").fetchSemanticsNodes().isEmpty() }
        waitFor(LOGIN_TEXT)
    }
}
