package co.lorrenor.app

import co.lorrenor.stub.StandInServer
import co.lorrenor.stub.StubState

/**
 * One stand-in server per test class. Robolectric runs no `@ClassRule`, but it runs `@BeforeClass`
 * inside its sandbox before it creates the Application, so a test class starts the server there and
 * the app reads `lorrenor.api.base` from it:
 *
 *     companion object {
 *         @BeforeClass @JvmStatic fun up() = StandIn.start()
 *         @AfterClass @JvmStatic fun down() = StandIn.stop()
 *     }
 *
 * Then `StandIn.state` is the server's in-memory state (e.g. `StandIn.state.expireAccess("sara")`).
 */
object StandIn {
    lateinit var server: StandInServer
        private set
    val state: StubState get() = server.state

    fun start() {
        server = StandInServer.start()
        System.setProperty("lorrenor.api.base", server.baseUrl)
    }

    fun stop() {
        server.stop()
        System.clearProperty("lorrenor.api.base")
    }
}
