package co.lorrenor.app.offline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.offline.OfflineEngine
import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.stub.SEED_PASSWORD
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared steps of the offline tests. */
object OfflineStandIn {
    val app: LorreNorApp get() = RuntimeEnvironment.getApplication() as LorreNorApp
    val engine: OfflineEngine get() = app.container.offline

    /** A Wi-Fi network that is ([validated]) or is not yet usable, as Media3's requirements see it. */
    fun network(validated: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val net = cm.activeNetwork
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net!!, caps) }
    }

    /** Signs [username] in, with a subscription (only tests may give one). */
    fun subscriber(username: String = "sara") {
        StandIn.state.edit { user(username).subscription = "gold" }
        runBlocking { assertTrue(app.container.authRepository.login(username, SEED_PASSWORD) is ApiResult.Success) }
    }

    /** Starts saving the film [slug] in its first quality, as the picker would. */
    fun save(slug: String): String {
        val o = (runBlocking { engine.options(slug, 0, 0) } as ApiResult.Success).data
        val t = StandIn.state.titles.first { it.slug == slug }
        engine.start(SavedTitle(id = "", assetId = 0, slug = slug, title = t.titleFa, posterUrl = StandIn.state.url(t.poster)), o.variants.first(), o)
        return SavedTitle.idFor(o.asset_id)
    }

    /** The offline name of segment [n] of rendition 1 of [asset], as the cache keys it. */
    fun segment(asset: Int, n: Int) = "offln://$asset/v1/media/$asset/v1/seg$n.ts"

    /** Opens [route] the way a notification or link does. */
    fun open(route: String): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java).putExtra("fp_open", route)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }
    }

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Destroys what the test opened, so no player or screen of it keeps posting to the main looper
     * of the tests after it.
     */
    fun closeAll() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Waits for [check] on the screen. Spinning glyphs and loaders never let Compose idle, so its
     * clock is moved by hand meanwhile.
     */
    fun ComposeTestRule.await(what: String, seconds: Int = 30, check: () -> Boolean) {
        mainClock.autoAdvance = false
        until(seconds, what) { mainClock.advanceTimeBy(100); check() }
    }

    /** Lets a sheet that has just appeared rise all the way, so a tap lands where its row is drawn. */
    fun ComposeTestRule.letSheetRise() = mainClock.advanceTimeBy(1_000)

    fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.described(label: String) =
        onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    /** Opens [route] and waits for the brand intro to dissolve off it. */
    fun ComposeTestRule.openAndSettle(route: String): ActivityController<MainActivity> =
        open(route).also { await("intro") { !described("سینماگاه") } }

    /** The window as drawn, to target/screens/[name] (with `@GraphicsMode(NATIVE)`). */
    fun screenshot(activity: ActivityController<MainActivity>, name: String) {
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens", name).apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    fun until(seconds: Int = 30, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // The looper's clock moves too, so players and timers run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
