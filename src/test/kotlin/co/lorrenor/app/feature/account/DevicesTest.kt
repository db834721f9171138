/*
 * Opens the devices route through AppRun's helpers, with extra sessions for the signed-in member
 * added straight into StandIn's state. The tests sign sessions out through the UI and check
 * StandIn's revoked flags. They also check that a revoked session's own token now gets 401 from
 * StandIn's devices endpoint.
 */
package co.lorrenor.app.feature.account

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.feature.wallet.AppRun
import co.lorrenor.stub.Device
import co.lorrenor.stub.Session
import co.lorrenor.stub.User
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The devices route against the stand-in: the account's sessions, signing one or all others out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DevicesTest : AppRun() {

    /** Another signed-in device of [u], beside the app's own. */
    private fun other(u: User, name: String): Session =
        state.edit { Session(nextId(), u, Device("uuid-$name", name)).also { issueTokens(it); sessions += it } }

    /** The status [s]'s own next call gets. */
    private fun nextCall(s: Session): Int = (URL(state.url("api/v1/account/devices")).openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer ${s.access}") }.responseCode

    @Test fun listMarksThisDeviceAndRevokingAnotherSignsItOut() {
        // member() supplies the account whose sessions the route lists.
        val me = member()
        val tablet = other(me, "Galaxy Tab")
        open("devices")
        // The extra session shows by its device name, beside the app's own marked device.
        waitText("Galaxy Tab")
        waitText("این دستگاه")
        tap("خروج")
        waitText("خروج از این دستگاه؟")
        // The dialog's confirm, drawn over the card's own button.
        compose.onAllNodes(hasText("خروج")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Polls until StandIn marks the tablet's session revoked.
        waitFor { tablet.revoked }
        // The tablet's token is refused at the server, not only dropped from the list.
        assertEquals(401, nextCall(tablet))
        // The revoked device then leaves the list.
        waitFor { !has(hasText("Galaxy Tab")) }
    }

    @Test fun revokeAllOthersAsksFirst() {
        val me = member()
        val a = other(me, "iPhone 15")
        val b = other(me, "Web Chrome")
        open("devices")
        tap("خروج از همهٔ دستگاه‌های دیگر")
        waitText("خروج از سایر دستگاه‌ها؟")
        // Nothing is revoked while the confirm dialog is still open.
        assertFalse(a.revoked || b.revoked)
        tap("خروج از بقیه")
        waitFor { a.revoked && b.revoked }
        // The revoked session's token now gets 401.
        assertEquals(401, nextCall(b))
        // Only one session, the app's own, is left for the member.
        assertTrue(state.sessionsOf(me.username).size == 1)
    }
}
