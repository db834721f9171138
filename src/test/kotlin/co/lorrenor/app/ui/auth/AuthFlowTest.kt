/*
 * Walks the sign-in, two-factor, SMS-code, password-reset, sign-up and sign-out flows through
 * MainActivity on a small native-graphics screen. openLogin launches the app as a guest and opens
 * the auth route, after which the tests fill fields by their on-screen index, tap buttons by text,
 * and read SMS codes back from StandIn's state. waitFor advances the main looper 50 ms on each
 * poll, so debounces and countdowns make progress while it waits. assertSignedIn then checks the
 * shared SessionViewModel and StandIn's log for the new user. signOut ends the activity and clears
 * the tokens after each test.
 */
package co.lorrenor.app.ui.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.R
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.profile.AvatarArt
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.stub.SEED_PASSWORD
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Sign-in, 2FA, OTP login, password reset, sign-up and sign-out from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AuthFlowTest {
    /**
     * StandIn is started once for the whole class, so accounts added by one test stay in its state
     * for the rest.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * An empty rule, because the activity is launched by Robolectric; the rule is used only to
     * query and wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container
    /**
     * Set only when a test launches the activity, so signOut checks isInitialized.
     */
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()

    /** Ends the activity, so its home screen's endless spotlight does not keep the next test busy. */
    @After fun signOut() {
        // The activity is torn down before the tokens are cleared.
        if (::app.isInitialized) app.pause().stop().destroy()
        runBlocking { container.tokenStore.clear() }
        // Runs the work left on the main looper by the teardown.
        ShadowLooper.idleMainLooper()
    }

    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll moves the looper's clock on by 50 ms before checking, for up to 10 s, so debounced
     * checks and resend timers fire while the test waits.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { later(50); check() }
    private fun waitForText(text: String) = waitFor { has(hasText(text)) }

    /** Lets the main looper's clock run on (debounces, resend countdowns). */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The [i]th text input on screen (the identifier is 0; the password or the code below it 1, ...). */
    private fun type(i: Int, text: String) {
        // The set of fields changes from one step to the next, so the tree is allowed to settle
        // before counting them.
        compose.waitForIdle()
        // The text is replaced rather than appended, so a field can be retyped, as the password is
        // after a wrong try.
        compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)
    }

    /**
     * Scrolls to the button first, since on the 360x760 screen a button can sit below the fold.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Keyed to the activity, so the provider returns the SessionViewModel the activity already
     * holds; the factory is used only when there is none.
     */
    private fun session() = ViewModelProvider(activity, VMFactory(container))[SessionViewModel::class.java]

    /**
     * The last code StandIn recorded for the phone; the test fails here if none was sent.
     */
    private fun code(phone: String) = StandIn.state.lastCode(phone)!!.code

    /** Launches the app and opens the login route from the top bar, as a guest does. */
    private fun openLogin() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The shell is up once home shows and the node described as سینماگاه is gone.
        waitFor { has(hasText("خانه") or hasContentDescription("خانه")) && !has(hasContentDescription("سینماگاه")) }
        compose.onNodeWithContentDescription("اشتراک").performClick()
        waitForText("ورود یا ثبت‌نام")
    }

    /** The auth screen has closed, signed in as [username], with `api/v1/me` answering for the new token. */
    private fun assertSignedIn(username: String) {
        // The auth screen counts as closed when no text field is left, and the session must hold
        // the expected username.
        waitFor { !has(hasSetTextAction()) && session().state.value.user?.username == username }
        assertTrue(session().isLoggedIn())
        // At least one me call must have been answered 200 for that user, which shows the new
        // token works.
        assertTrue(StandIn.state.called("api/v1/me").any { it.user == username && it.status == 200 })
    }

    private fun shot(name: String) {
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is made absolute so that parentFile is not null and the folder can be created.
        File("target/screens/auth-$name.png").absoluteFile.apply { parentFile.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun signInWithPassword() {
        openLogin()
        shot("start")
        type(0, "sara")
        tap("ادامه")
        waitForText("خوش برگشتی!")
        type(1, "not-her-password")
        tap("ورود")
        // A wrong password keeps the user on the password step with an error, and the field is
        // then replaced with the right one.
        waitForText("نام کاربری یا رمز عبور اشتباه است.")
        shot("password-wrong")
        type(1, SEED_PASSWORD)
        tap("ورود")
        assertSignedIn("sara")
        waitFor { has(hasText("خانه") or hasContentDescription("خانه")) }
    }

    @Test fun signInWithTwoFactor() {
        openLogin()
        type(0, "reza")
        tap("ادامه")
        waitForText("خوش برگشتی!")
        type(1, SEED_PASSWORD)
        tap("ورود")
        // The two-factor account gets a code step after the correct password, instead of being
        // signed in.
        waitForText("تایید دومرحله‌ای")
        shot("2fa")
        val first = code("09351112233")
        // The typed code is always different from the real one: if the real code is 000000 the
        // test types 111111, otherwise 000000.
        type(1, if (first == "000000") "111111" else "000000")
        waitForText("کد واردشده درست نیست یا منقضی شده است.")
        // A wrong code does not store any tokens.
        assertFalse(container.tokenStore.isLoggedIn)
        // Once the countdown has run out, resend asks the stand-in for a new code.
        later(61_000)
        tap("دریافت مجدد کد")
        waitFor { StandIn.state.called("api/v1/auth/login/resend-otp").any { it.status == 200 } }
        // The resend must have recorded a second two-factor code for the same phone.
        assertEquals(2, StandIn.state.codes.count { it.phone == "09351112233" && it.purpose == "2fa" })
        // No tap follows: entering the code is enough for the flow to continue.
        type(1, code("09351112233"))
        assertSignedIn("reza")
    }

    @Test fun signInWithSmsCodeFromThePhoneEntry() {
        // The account is added to StandIn's state before launch, so it exists when the identifier
        // is checked.
        StandIn.state.addUser("leila", "09120000011", null, SEED_PASSWORD)
        openLogin()
        type(0, "leila")
        tap("ادامه")
        waitForText("خوش برگشتی!")
        tap("ورود با کد تایید")
        waitForText("شماره موبایل حسابت را وارد کن.")
        // The phone entry replaces the identifier as field 0, and the code then goes into field 1.
        type(0, "09120000011")
        tap("ارسال کد")
        waitForText("کد پیامک‌شده را وارد کن.")
        shot("otp-login")
        type(1, code("09120000011"))
        assertSignedIn("leila")
    }

    @Test fun resetForgottenPasswordThenSignIn() {
        StandIn.state.addUser("omid", "09120000022", null, SEED_PASSWORD)
        openLogin()
        // A phone as the identifier: the reset code goes straight to it.
        type(0, "09120000022")
        tap("ادامه")
        waitForText("خوش برگشتی!")
        tap("فراموشی رمز عبور")
        // The masked phone sits between Unicode isolate marks (U+2066 and U+2069), which keep it
        // left to right within the right-to-left sentence.
        waitForText("کد تایید برای \u2066۰۹۱۲***۰۰۲۲\u2069 پیامک شد.")
        // On the reset screen the code field is field 0.
        type(0, code("09120000022"))
        waitForText("رمز عبور جدید")
        shot("reset-pass")
        type(0, "fresh-pass-42")
        type(1, "fresh-pass-42")
        tap("ذخیره رمز جدید")
        // After the reset the flow returns to the password step, where the new password must work.
        waitForText("خوش برگشتی!")
        type(1, "fresh-pass-42")
        tap("ورود")
        assertSignedIn("omid")
        // StandIn's stored password for the account must now match the new one.
        assertTrue(StandIn.state.user("omid").checkPassword("fresh-pass-42"))
    }

    @Test fun signUpWithTheFirstPresetAvatar() {
        openLogin()
        // An unknown phone as the identifier leads to registration, which starts with a code sent
        // to that phone.
        type(0, "09120000033")
        tap("ادامه")
        waitForText("تایید شماره موبایل")
        shot("reg-code")
        type(0, code("09120000033"))
        waitForText("ساخت حساب")
        type(0, "sara")
        // A taken username is reported as the user types, then a free one is accepted.
        waitForText("این نام کاربری قبلاً ثبت شده است.")
        type(0, "newbie")
        waitForText("این نام کاربری آزاد است.")
        type(1, "newbie-pass-1")
        // The repeat differs from the password, so continuing must show the mismatch error.
        type(2, "newbie-pass-2")
        tap("ادامه")
        waitForText("تکرار رمز با رمز اصلی یکسان نیست.")
        shot("reg-account")
        type(2, "newbie-pass-1")
        tap("ادامه")
        waitForText("تقریباً تمومه!")
        type(0, "تازه‌وارد")
        // The first preset avatar is picked by its content description.
        compose.onNodeWithContentDescription("آواتار 1").performScrollTo().performClick()
        shot("reg-profile")
        tap("ورود به فیلم\u200cپارتی")
        assertSignedIn("newbie")
        val user = StandIn.state.user("newbie")
        assertEquals("09120000033", user.phone)
        assertEquals("تازه‌وارد", user.nickname)
        // The saved avatar is the first preset, as the app encodes it.
        val sent = AvatarArt.dataUrl(activity, R.drawable.avatar_01).substringAfter(",")
        // The decoded bytes must equal what StandIn stored for the avatar.
        assertArrayEquals(Base64.decode(sent, Base64.DEFAULT), user.avatar!!.bytes)
    }

    @Test fun signUpWithAGalleryImage() {
        openLogin()
        type(0, "09120000044")
        tap("ادامه")
        waitForText("تایید شماره موبایل")
        type(0, code("09120000044"))
        waitForText("ساخت حساب")
        type(0, "painter")
        waitForText("این نام کاربری آزاد است.")
        type(1, "painter-pass-1")
        type(2, "painter-pass-1")
        tap("ادامه")
        waitForText("تقریباً تمومه!")
        // A 900x600 photo picked from the gallery comes back as the picker's answer.
        val photo = File(activity.cacheDir, "photo.png")
        // A blank 900x600 bitmap is written as a PNG into the activity's cache folder to serve as
        // the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithContentDescription("انتخاب از گالری (دلخواه)").performScrollTo().performClick()
        // The picker is not launched; the shadow records the request so the test can answer it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The result is delivered as though the picker returned the file's URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        tap("ورود به فیلم\u200cپارتی")
        assertSignedIn("painter")
        // Center-cropped and scaled to a 512x512 PNG before the upload.
        val saved = StandIn.state.user("painter").avatar!!
        assertEquals("image/png", saved.type)
        val bmp = BitmapFactory.decodeByteArray(saved.bytes, 0, saved.bytes.size)
        // A centre crop of 900x600 to a square keeps 600x600, which is then scaled to the 512x512
        // checked here.
        assertEquals(512 to 512, bmp.width to bmp.height)
    }

    @Test fun signOutClearsTheTokens() {
        // This test signs in through the repository and skips the auth screen.
        runBlocking { assertTrue(container.authRepository.login("mina", SEED_PASSWORD) is ApiResult.Success) }
        val token = container.tokenStore.accessToken
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the session has loaded the signed-in user before logging out.
        waitFor { session().state.value.user?.username == "mina" }
        session().logout()
        // Logout must clear the local tokens and call the server's logout.
        waitFor { !container.tokenStore.isLoggedIn && StandIn.state.called("api/v1/auth/logout").isNotEmpty() }
        // The token taken before logout must not have been null, so a signed-in state really
        // existed.
        assertNotEquals(null, token)
        assertFalse(session().state.value.isLoggedIn)
        // A protected call now goes without a token and is answered as for a guest.
        val me = runBlocking { container.authRepository.me() } as ApiResult.Failure
        assertEquals(401, me.httpStatus)
        // The last me call must reach StandIn with no user, meaning no token was sent.
        assertEquals(null, StandIn.state.called("api/v1/me").last().user)
        // No session must remain for the account in StandIn's state.
        assertTrue(StandIn.state.sessionsOf("mina").isEmpty())
    }
}
