// Part of the stand-in for the LorreNor backend, which can't be had here: what the app's shell asks
// besides the API, the egress trace (`cdn-cgi/trace`) its VPN hint reads.
package co.lorrenor.stub

import java.util.Locale
import java.util.WeakHashMap

/** The country the trace reports for callers of a stand-in, per its state; "IR" until set. */
private val egress = WeakHashMap<StubState, String>()

/** Where the stand-in's callers appear to come from (the trace's `loc=`); tests change it. */
var StubState.egressCountry: String
    get() = synchronized(egress) { egress[this] } ?: "IR"
    set(value) { synchronized(egress) { egress[this] = value } }

fun Routes.shell() {
    /** `key=value` lines as the edge answers them; `loc=` is the caller's country. */
    get("cdn-cgi/trace") {
        val lines = listOf(
            "h" to (header("Host") ?: "127.0.0.1"),
            "ts" to String.format(Locale.ROOT, "%.3f", now().toEpochMilli() / 1000.0),
            "visit_scheme" to "http",
            "uag" to header("User-Agent").orEmpty(),
            "loc" to state.egressCountry,
            "http" to "http/1.1",
        )
        bytesReply(lines.joinToString("") { "${it.first}=${it.second}\n" }.encodeToByteArray(), "text/plain; charset=utf-8")
    }
}
