package co.lorrenor.app.offline

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.offline.OfflineEngine
import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.stub.SEED_PASSWORD
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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

    /** Opens [route] the way a notification or link does. */
    fun open(route: String) {
        val intent = Intent(app, MainActivity::class.java).putExtra("fp_open", route)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    fun until(seconds: Int = 30, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
