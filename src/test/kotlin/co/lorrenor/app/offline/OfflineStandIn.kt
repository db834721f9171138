package co.lorrenor.app.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.StandIn
import co.lorrenor.app.feature.offline.OfflineEngine
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared steps of the offline tests. */
object OfflineStandIn {
    val app: LorreNorApp get() = RuntimeEnvironment.getApplication() as LorreNorApp
    val engine: OfflineEngine get() = app.container.offline

    /** A validated Wi-Fi network, as Media3's download requirements ask. */
    fun online() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The test's user gets a subscription (only tests may). */
    fun subscribe(username: String) = StandIn.state.edit { user(username).subscription = "gold" }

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
