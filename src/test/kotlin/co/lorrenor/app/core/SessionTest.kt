/*
 * Drives the container's auth repository against StandIn and checks how an expired access token is
 * handled under each RefreshMode. It also checks how a server error body becomes an
 * ApiResult.Failure. Each session test signs sara in, has StandIn expire her access token, and
 * sets a refresh mode. It then calls me and inspects the token store and StandIn's call log.
 * StandIn runs for the whole class, so the @After hook puts the refresh mode back to NORMAL for
 * the next test.
 */
package co.lorrenor.app.core

import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.RefreshMode
import co.lorrenor.stub.SEED_PASSWORD
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session as the app's container attaches it: renewal on a 401, sign-out, error envelopes. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    private val container get() = (RuntimeEnvironment.getApplication() as LorreNorApp).container

    @After fun normalRefresh() {
        StandIn.state.refreshMode = RefreshMode.NORMAL
    }

    /** Signs sara in through the app and lets the stand-in expire her access token. */
    private fun signedInThenExpired(): String = runBlocking {
        assertTrue(container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
        StandIn.state.expireAccess("sara")
        container.tokenStore.accessToken!!
    }

    /**
     * StandIn's call log keeps growing across the class's tests, so callers compare a before and
     * after count rather than an absolute one.
     */
    private fun refreshes() = StandIn.state.called("api/v1/auth/refresh").size

    @Test fun expiredAccessIsRenewedOnceAndTheCallSucceeds() = runBlocking {
        val old = signedInThenExpired()
        val before = refreshes()
        val me = container.authRepository.me()
        assertEquals("sara", (me as ApiResult.Success).data.user.username)
        // Exactly one refresh was made for the one failed call.
        assertEquals(before + 1, refreshes())
        assertNotEquals(old, container.tokenStore.accessToken)
        // The last two me requests are the first attempt refused with 401 and the same call
        // repeated once with the renewed token.
        assertEquals(listOf(401, 200), StandIn.state.called("api/v1/me").takeLast(2).map { it.status })
    }

    @Test fun refusedRefreshSignsOut() = runBlocking {
        signedInThenExpired()
        StandIn.state.refreshMode = RefreshMode.REFUSE
        assertTrue(container.authRepository.me() is ApiResult.Failure)
        // A refused refresh ends the session: the token store no longer reports a signed-in user.
        assertFalse(container.tokenStore.isLoggedIn)
    }

    @Test fun unavailableRefreshKeepsTheSession() = runBlocking {
        val token = signedInThenExpired()
        StandIn.state.refreshMode = RefreshMode.UNAVAILABLE
        assertTrue(container.authRepository.me() is ApiResult.Failure)
        assertTrue(container.tokenStore.isLoggedIn)
        // With refresh unavailable, the call fails but the session and the expired token stay as
        // they were, unlike the refused case.
        assertEquals(token, container.tokenStore.accessToken)
    }

    @Test fun errorEnvelopeReachesTheCallerWithTheServersCodeAndMessage() = runBlocking {
        val r = container.authRepository.login("sara", "not-her-password") as ApiResult.Failure
        // Code, message and HTTP status all come from the server's error body for a wrong
        // password.
        assertEquals("INVALID_CREDENTIALS", r.code)
        assertEquals("نام کاربری یا رمز عبور اشتباه است.", r.message)
        assertEquals(422, r.httpStatus)
    }
}
