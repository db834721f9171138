/*
 * Checks that the app fails over between API bases. The companion sets the "lorrenor.api.base"
 * system property to a comma-separated pair before any test runs: first a local port with nothing
 * listening, then the StandIn server. The tests go through the container's repositories. They then
 * check that calls succeed, that currentApiBase reports the live base, and that bootstrap leaves
 * the resolver with only that base.
 */
package co.lorrenor.app.core

import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The API bases: the first one dead (a closed local port), the second the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FailoverTest {
    companion object {
        /**
         * Binding port 0 lets the OS pick a free port, and `use` closes the socket at once, so the
         * URL names a port that was free a moment ago and now has nothing listening.
         */
        private val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        /**
         * A getter, so the server's URL is read at use time, after StandIn.start() has run in
         * up().
         */
        private val live get() = StandIn.server.baseUrl

        @BeforeClass @JvmStatic fun up() {
            StandIn.start()
            // The live URL is read here, after start(), so the property holds the started server's
            // address.
            System.setProperty("lorrenor.api.base", "$dead,$live")
        }

        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * Read on each access, so every test reaches the container of the application Robolectric made
     * for that test.
     */
    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container

    @Test fun callsMoveToTheLiveBaseAndItStaysCurrent() = runBlocking {
        assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
        // Login succeeded through the dead entry, and the current base is now the second entry.
        assertEquals(live, container.appRepository.currentApiBase())
        assertTrue(container.authRepository.me() is ApiResult.Success)
        assertEquals(live, container.appRepository.currentApiBase())
        // Exactly one me request reached StandIn, and it returned 200.
        assertEquals(listOf(200), StandIn.state.called("api/v1/me").map { it.status })
    }

    @Test fun bootstrapReachesTheStandInAndTheResolverTakesItsBases() = runBlocking {
        assertTrue(container.appRepository.bootstrap() is ApiResult.Success)
        assertEquals(1, StandIn.state.called("api/v1/bootstrap").size)
        // After bootstrap the resolver's list holds only the live base; the dead entry from the
        // property is no longer in it.
        assertEquals(listOf(live), container.resolver.bases())
    }
}
