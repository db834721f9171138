package co.lorrenor.app.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.stub.Device
import co.lorrenor.stub.SEED_PASSWORD
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's default run leaves it out): saves my profile, another user's profile and
 * people to `target/screens/profile-*.png`, to look at.
 *
 *     mvn -q -B test -Dtest=ProfileScreens -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ProfileScreens {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private fun waitText(t: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shot(activity: Activity, name: String) {
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/profile-$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }

    /** Opens [route], waits for [text], saves the shot as [name] and takes the activity down. */
    private fun shoot(route: String, text: String, name: String) {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { it.newIntent(Intent().putExtra("fp_open", route)) }
        waitText(text)
        // Lets images and the entrance animations settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        shot(c.get(), name)
        c.pause().stop().destroy()
    }

    @Test fun myProfileAnotherUserAndPeople() {
        val container = (RuntimeEnvironment.getApplication() as LorreNorApp).container
        runBlocking { container.authRepository.login("sara", SEED_PASSWORD) }
        StandIn.state.signIn(StandIn.state.user("reza"), Device("reza-phone", "Pixel 8"))
        shoot("profile", "ویرایش پروفایل", "mine")
        shoot("user/reza", "@reza", "reza")
        shoot("user/mina", "@mina", "mina")
        shoot("people", "آنلاین", "people")
    }
}
