/*
 * Drives the signed-in user's own profile screen end to end by launching MainActivity under
 * Robolectric and reading back what StandIn recorded. Each test first seeds StandIn's shared
 * state, creating and logging in a new member, and only then opens the activity, so the app
 * already holds that member's token when the screen loads. The test then taps and types through
 * Compose semantics nodes and polls with waitFor until the UI or StandIn's call log and data show
 * the change. The @After hook destroys the activity and clears the token so the next test starts
 * signed out.
 */
package co.lorrenor.app.feature.profile

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.Comment
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.User
import co.lorrenor.stub.catalog
import co.lorrenor.stub.detail
import co.lorrenor.stub.direct
import co.lorrenor.stub.profiles
import co.lorrenor.stub.setFollow
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast

/** My profile from MainActivity against the stand-in; each test signs in its own fresh member. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MyProfileTest {
    /**
     * StandIn runs once for the whole class, so every test shares its state; that is why each test
     * makes its own member rather than reusing seeded users.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * An empty rule because Robolectric, not the rule, launches MainActivity; the rule is only
     * used to find and act on nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads StandIn.state as it is at that moment.
     */
    private val state get() = StandIn.state
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    /**
     * Counter appended to generated names so two members created within the same nanoTime
     * remainder still differ.
     */
    private var n = 0

    /**
     * Kept so signOut can tear down whichever activity the test opened; it stays null in a test
     * that never opens one.
     */
    private var activity: ActivityController<MainActivity>? = null

    /** Signs out and takes the test's activity down, so nothing of it keeps composing into the next test. */
    @After fun signOut() {
        // The safe calls skip teardown when no activity was built; pause, stop and destroy follow
        // the lifecycle order.
        activity?.pause()?.stop()?.destroy()
        runBlocking { container.tokenStore.clear() }
        // Runs whatever the teardown posted to the main looper before the next test begins.
        ShadowLooper.idleMainLooper()
    }

    /** A new member (its own name, so no test sees another's edits), signed in on the app. */
    private fun member(nick: String): User {
        // For example, a nanoTime ending in 789012 with n at 0 gives "m7890120".
        val name = "m${System.nanoTime() % 1_000_000}${n++}"
        val u = state.edit { addUser(name, null, "$name@example.com", SEED_PASSWORD, nick) }
        // Logging in through the app's own repository stores the token the screen will use, so
        // member must be called before openProfile.
        runBlocking { assertTrue(container.authRepository.login(name, SEED_PASSWORD) is ApiResult.Success) }
        return u
    }

    /**
     * setup() creates, starts and resumes the activity; newIntent then delivers "fp_open" =
     * "profile" to route it to the profile screen.
     */
    private fun openProfile() = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
        .also { it.newIntent(Intent().putExtra("fp_open", "profile")) }

    /**
     * Fetches nodes without asserting, so it can be polled repeatedly inside waitFor.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper's clock moving, so a view model's debounce (a delay on Main) runs out. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    private fun waitText(text: String) = waitFor { has(hasText(text)) }
    /**
     * Takes the first match because the same text can label several nodes.
     */
    private fun tap(text: String) { waitText(text); compose.onAllNodes(hasText(text))[0].performClick() }
    private fun type(placeholder: String, value: String) {
        // The field is found by the content description equal to its placeholder and by having a
        // set-text action; performTextReplacement overwrites any text already in it.
        waitFor { has(hasSetTextAction() and hasContentDescription(placeholder)) }
        compose.onNode(hasSetTextAction() and hasContentDescription(placeholder)).performTextReplacement(value)
    }
    /**
     * Throws if no seeded title has that slug.
     */
    private fun title(slug: String) = state.titles.first { it.slug == slug }

    @Test fun signedInShowsMyHeadCountsAndLists() {
        val me = member("نیلوفر")
        state.edit {
            setFollow(user("reza"), me, true); setFollow(user("mina"), me, true); setFollow(me, user("reza"), true)
            detail.lists += co.lorrenor.stub.TitleList(nextId(), me, "شب‌های جمعه")
        }
        openProfile()
        waitText("نیلوفر")
        waitText("شب‌های جمعه")
        // "۲" is the Persian digit two, the follower count seeded above.
        assertTrue(has(hasText("۲")))
        assertTrue(has(hasText("دنبال‌کننده")))
        // Confirms the screen's data came from a profile call made as this member and answered
        // with 200.
        assertTrue(state.called("api/v1/profile").any { it.user == me.username && it.status == 200 })
    }

    @Test fun aGuestIsOfferedSignIn() {
        openProfile()
        tap("ورود / ثبت‌نام")
        // The sign-in entry disappearing shows the tap moved away from the guest view.
        waitFor { !has(hasText("ورود / ثبت‌نام")) }
        // A guest must never receive a successful profile response.
        assertTrue(state.called("api/v1/profile").none { it.status == 200 && it.user == null })
    }

    @Test fun editProfileSavesNicknameUsernameBioGenderBirthDateAndInterests() {
        val me = member("کاوه")
        openProfile()
        tap("ویرایش پروفایل")
        type("مثلاً متین", "کاوه ک")
        // A taken username is flagged as typed, and the save is refused.
        type("username", "reza")
        waitText("این نام کاربری گرفته شده است.")
        tap("ذخیره‌ی تغییرات")
        // The refused save shows up in the log as a POST answered with 422.
        waitFor { state.called("api/v1/profile").any { it.method == "POST" && it.status == 422 } }
        waitFor { ShadowToast.getTextOfLatestToast() == "این نام کاربری قبلاً گرفته شده است." }
        // The stored username is unchanged after the refused save.
        assertEquals(me.username, state.user(me.username).username)
        type("username", "kaveh_k")
        waitText("این نام کاربری آزاد است.")
        type("بیوگرافی کوتاه…", "عاشق فیلم‌های نوآر")
        tap("خانم")
        // The year is typed in Persian digits while month and day use Latin digits; the conversion
        // must accept both.
        type("سال", "۱۳۷۰"); type("ماه", "1"); type("روز", "1")
        tap("+ افزودن")
        type("جستجو…", "درام")
        // The search field holds the same word; the result is the chip without a text input.
        waitFor { has(hasText("درام") and !hasSetTextAction()) }
        compose.onNode(hasText("درام") and !hasSetTextAction()).performClick()
        // Picking an interest is sent at once through its own toggle call, before the profile is
        // saved.
        waitFor { state.called("api/v1/profile/interests/toggle").any { it.status == 200 } }
        tap("ذخیره‌ی تغییرات")
        waitFor { state.called("api/v1/profile").any { it.method == "POST" && it.status == 200 } }
        // Bio, gender, birth date and interests live in the profile record; nickname and username
        // are read from the User object itself.
        val x = state.profiles.of(me)
        assertEquals("کاوه ک", me.nickname)
        assertEquals("kaveh_k", me.username)
        assertEquals("عاشق فیلم‌های نوآر", x.bio)
        assertEquals("female", x.gender)
        // The date is stored in Gregorian form, converted from the Jalali date typed above.
        assertEquals("1991-03-21", x.birthdate)
        assertTrue(("genre" to state.genres.first { it.slug == "drama" }.id) in x.interests)
    }

    @Test fun theThirtiethOfEsfandIsADateOnlyInALeapYear() {
        // The Persian-digit year 1403 has a thirtieth of Esfand, while 1402 does not, so only the
        // first call gives a date.
        assertEquals("2025-03-20", jalaliToGregorian("۱۴۰۳", "12", "30"))
        assertEquals("", jalaliToGregorian("1402", "12", "30"))
    }

    @Test fun avatarFromAPresetThenDeleted() {
        val me = member("آرش")
        openProfile()
        waitFor { has(hasContentDescription("تصویر پروفایل")) }
        compose.onNodeWithContentDescription("تصویر پروفایل").performClick()
        waitFor { has(hasContentDescription("آواتار ۳")) }
        compose.onNodeWithContentDescription("آواتار ۳").performClick()
        // The avatar is read straight from the member's User object in StandIn's state.
        waitFor { me.avatar != null }
        assertEquals("image/png", me.avatar!!.type)
        // Waits for the preset picker to close before opening the avatar menu again.
        waitFor { !has(hasContentDescription("آواتار ۳")) }
        compose.onNodeWithContentDescription("تصویر پروفایل").performClick()
        tap("حذف تصویر")
        waitFor { state.called("api/v1/profile/avatar/delete").any { it.status == 200 } }
        assertNull(me.avatar)
    }

    @Test fun listIsCreatedRenamedFilledEmptiedAndDeleted() {
        val me = member("سپیده")
        openProfile()
        // The page's own load of my lists is answered first, so it cannot replace the new one.
        waitFor { state.called("api/v1/lists").any { it.user == me.username } }
        tap("+ لیست تازه")
        type("مثلاً بهترین‌های دهه نود", "شب‌های جمعه")
        tap("ساخت لیست")
        // The new list is read through state.edit, like other reads of StandIn's mutable
        // collections in this test.
        waitFor { state.edit { detail.lists.any { it.owner == me } } }
        val list = state.detail.lists.first { it.owner == me }
        tap("شب‌های جمعه")
        tap("تغییر نام")
        type("نام تازهٔ لیست", "جمعه‌شب‌ها")
        tap("ذخیرهٔ نام")
        // The rename is seen on the same list object taken above.
        waitFor { list.title == "جمعه‌شب‌ها" }
        tap("افزودن فیلم")
        waitFor { has(hasSetTextAction() and hasAnySibling(hasText("نام فیلم یا سریال…"))) }
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("نام فیلم یا سریال…"))).performTextReplacement("خانه")
        tap("افزودن")
        // Searching "خانه" and adding the first result must leave exactly one item, the
        // house-in-the-fog title.
        waitFor { state.edit { list.items.toList() } == listOf(title("house-in-the-fog").id) }
        // Taps the last "بستن" node found, rather than the first.
        compose.onAllNodes(hasContentDescription("بستن")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitFor { has(hasContentDescription("حذف از لیست")) }
        compose.onNodeWithContentDescription("حذف از لیست").performClick()
        waitFor { state.edit { list.items.isEmpty() } }
        tap("حذف لیست")
        // Waits for both the list to vanish and the delete call to be logged, so the status check
        // below has an entry to read.
        waitFor { state.detail.lists.none { it.owner == me } && state.called("api/v1/lists/delete").isNotEmpty() }
        assertEquals(200, state.called("api/v1/lists/delete").last().status)
    }

    @Test fun followersAndFollowingSheetsRemoveAFollowerAndUnfollow() {
        val me = member("یاسمن")
        val reza = state.user("reza"); val mina = state.user("mina")
        state.edit { setFollow(reza, me, true); setFollow(mina, me, true); setFollow(me, reza, true) }
        openProfile()
        tap("دنبال‌کننده")
        waitText("مینا")
        // Rows run in the stand-in's order (reza, then mina); the second "حذف" is mina's.
        compose.onAllNodes(hasText("حذف"))[1].performClick()
        waitFor { !state.direct.follows(mina, me) }
        assertTrue(state.direct.follows(reza, me))
        // With the followers sheet open, the first "بستن" node closes it.
        compose.onAllNodes(hasContentDescription("بستن"))[0].performClick()
        tap("دنبال‌شونده")
        tap("لغو")
        waitFor { !state.direct.follows(me, reza) }
        // The follow is also gone from detail.follows, keyed by my id.
        assertFalse(state.detail.follows[me.id].orEmpty().contains(reza.id))
    }

    @Test fun tabsShowMyNotesWishlistHistoryAndComments() {
        val me = member("پریا")
        state.edit {
            // Seeds one entry for each tab: a note, a wishlist title, a watch of 30 * 60 = 1800,
            // and an approved comment.
            detail.notes[me.id to title("along-the-night").id] = "پایانش را دوباره ببینم"
            catalog.wishlist.getOrPut(me.id) { mutableSetOf() } += title("laughter-bazaar").id
            catalog.watched(me, title("red-planet-run"), 30 * 60)
            detail.comments += Comment(nextId(), title("house-in-the-fog").id, me, null, "موسیقی‌اش ماندگار است", false, approved = true)
        }
        openProfile()
        tap("یادداشت‌ها"); waitText("پایانش را دوباره ببینم")
        tap("علاقه‌مندی‌ها"); waitText("بازار خنده")
        tap("تاریخچه"); waitText("فرار از سیاره‌ی سرخ")
        tap("نظرها"); waitText("موسیقی‌اش ماندگار است")
        // The comments tab loads through its own call, which must have succeeded.
        assertNotNull(state.called("api/v1/profile/comments").firstOrNull { it.status == 200 })
    }
}
