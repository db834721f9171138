package co.lorrenor.app.direct

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.direct
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's default run leaves it out): saves what the thread list and a chat show to
 * `target/screens/direct-*.png`, to look at.
 *
 *     mvn -q -B test -Dtest=DirectScreens -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class DirectScreens {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private fun waitText(t: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    private fun shot(activity: Activity, name: String) {
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/direct-$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }

    @Test fun threadListAndChat() {
        StandIn.state.edit {
            val sara = user("sara"); val reza = user("reza"); val mina = user("mina")
            direct.send(sara, reza, "سلام! امشب «در امتداد شب» را ببینیم؟")
            direct.send(reza, sara, "عالیه، ساعت نه خوبه؟").tags = listOf(titles.first { it.slug == "along-the-night" })
            direct.send(reza, sara, "راستی فصل دوم «شهر سایه‌ها» هم آمده @sara")
            direct.send(mina, sara, "سلام، فیلم‌هایت را دیدم")
        }
        val container = (RuntimeEnvironment.getApplication() as LorreNorApp).container
        runBlocking { container.authRepository.login("sara", SEED_PASSWORD) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("دایرکت")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("دایرکت")).onFirst().performClick()
        waitText("رضا")
        shot(activity, "threads")
        compose.onAllNodes(hasText("رضا")).onFirst().performClick()
        waitText("عالیه، ساعت نه خوبه؟")
        shot(activity, "chat")
    }
}
