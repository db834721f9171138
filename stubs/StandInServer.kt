// Part of the stand-in for the LorreNor backend, which can't be had here: a small in-process HTTP
// server that answers the app's API from in-memory state, for the tests and the start command.
package co.lorrenor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Every area's routes; a new area adds its `Routes.xxx` function here. */
private val AREAS: List<Routes.() -> Unit> = listOf(
    Routes::core,
    Routes::auth,
    Routes::profile,
    Routes::social,
    Routes::catalog,
    Routes::detail,
    Routes::stream,
    Routes::offline,
    Routes::direct,
    Routes::shell,
    Routes::notifications,
    Routes::party,
    Routes::wallet,
    Routes::support,
    Routes::devices,
)

/** The stand-in server on 127.0.0.1 and a free port; [state] is what tests read and change. */
class StandInServer private constructor(val state: StubState, port: Int) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
    private val pool: ExecutorService = Executors.newFixedThreadPool(8)
    private val routes = Routes().apply { AREAS.forEach { it() } }.list.sortedBy { it.params }
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    init {
        state.baseUrl = baseUrl
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val call = Call(this, ex)
        val reply = try {
            val hit = routes.firstNotNullOfOrNull { r -> r.match(call.method, call.path)?.let { r to it } }
                ?: halt(404, "NOT_FOUND", "مسیر پیدا نشد.")
            call.params = hit.second
            synchronized(state) { hit.first.handler(call) }
        } catch (h: Halt) {
            h.reply
        } catch (e: Exception) {
            fail(500, "SERVER_ERROR", e.toString())
        }
        state.log += Logged(call.method, call.path, state.tokenUser(call.bearer)?.username, call.query, call.bodyOrEmpty(), reply.status)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    companion object {
        fun start(state: StubState = StubState(), port: Int = 0) = StandInServer(state, port)

        /** Runs the stand-in for a person: `StandInServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(port = args.firstOrNull()?.toInt() ?: 0)
            println("LorreNor stand-in server at ${s.baseUrl} (users: ${s.state.users.joinToString { it.username }})")
        }
    }
}

/** An HTTP answer. */
class Reply(val status: Int, val bytes: ByteArray, val type: String)

/** Thrown by a handler (or a helper like [Call.user]) to answer at once with [reply]. */
class Halt(val reply: Reply) : RuntimeException(null, null, false, false)

/** One request as the stand-in recorded it; tests assert on `state.log`. */
data class Logged(val method: String, val path: String, val user: String?, val query: Map<String, String>, val body: JsonObject, val status: Int)

class Route(val method: String, pattern: String, val handler: Call.() -> Reply) {
    private val parts = pattern.trim('/').split('/')
    val params = parts.count { it.startsWith("{") }

    fun match(m: String, path: String): Map<String, String>? {
        val segs = path.trim('/').split('/')
        if (m != method || segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for ((p, s) in parts.zip(segs)) {
            if (p.startsWith("{")) out[p.trim('{', '}')] = decode(s) else if (p != s) return null
        }
        return out
    }
}

/** What an area file adds routes to: `fun Routes.auth() { post("api/v1/auth/login") { ... } }`. */
class Routes {
    val list = mutableListOf<Route>()
    fun get(pattern: String, handler: Call.() -> Reply) { list += Route("GET", pattern, handler) }
    fun post(pattern: String, handler: Call.() -> Reply) { list += Route("POST", pattern, handler) }
    fun delete(pattern: String, handler: Call.() -> Reply) { list += Route("DELETE", pattern, handler) }
}

/** The request a handler answers: path params, query, JSON or form body, headers, the caller. */
class Call(val server: StandInServer, private val ex: HttpExchange) {
    val state get() = server.state
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath.trimStart('/')
    var params: Map<String, String> = emptyMap()
    val query: Map<String, String> = form(ex.requestURI.rawQuery)
    val raw: ByteArray by lazy { ex.requestBody.readBytes() }
    val body: JsonObject by lazy {
        val text = raw.decodeToString()
        when {
            text.isBlank() -> JsonObject(emptyMap())
            header("Content-Type").orEmpty().contains("x-www-form-urlencoded") ->
                JsonObject(form(text).mapValues { JsonPrimitive(it.value) })
            else -> Json.parseToJsonElement(text) as? JsonObject ?: halt(400, "BAD_REQUEST", "بدنه‌ی درخواست نامعتبر است.")
        }
    }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
    val deviceUuid: String? get() = header("X-Device-Uuid")

    internal fun bodyOrEmpty(): JsonObject = runCatching { body }.getOrDefault(JsonObject(emptyMap()))

    /** A value from the path, the body, then the query; blank counts as absent. */
    fun str(name: String): String? =
        (params[name] ?: (body[name] as? JsonPrimitive)?.contentOrNull ?: query[name])?.takeIf { it.isNotBlank() }
    fun int(name: String): Int? = str(name)?.toIntOrNull()
    fun bool(name: String): Boolean? = str(name)?.let { it == "true" || it == "1" }

    /** A required value, or 422 `VALIDATION_ERROR` naming the field. */
    fun need(name: String): String =
        str(name) ?: halt(422, "VALIDATION_ERROR", "مقدار $name لازم است.", mapOf(name to listOf("required")))

    /** The caller's session; 401 when there is no token, an unknown one or an expired one. */
    fun session(allowDisplaced: Boolean = false): Session {
        val token = bearer ?: halt(401, "UNAUTHENTICATED", "ابتدا وارد حساب شوید.")
        val s = state.sessions.firstOrNull { it.access == token && !it.revoked }
            ?: halt(401, "UNAUTHENTICATED", "نشست معتبر نیست؛ دوباره وارد شوید.")
        if (s.accessExpires < now()) halt(401, "TOKEN_EXPIRED", "نشست منقضی شده است.")
        s.displacedBy?.takeUnless { allowDisplaced }?.let {
            halt(409, "SESSION_DISPLACED", "حساب روی دستگاه دیگری باز شد.", mapOf("device" to it.deviceName, "last_seen_at" to stamp(it.lastSeen)))
        }
        s.lastSeen = now()
        return s
    }

    /** The signed-in caller (see [session]). */
    fun user(): User = session().user

    /** The caller, or null for a guest; a token that is sent is checked as in [session]. */
    fun userOrNull(): User? = bearer?.let { user() }
}

private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

private fun form(s: String?): Map<String, String> =
    s.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').let(::decode) to decode(it.substringAfter('=', "")) }

fun halt(status: Int, code: String, message: String, fields: Any? = null): Nothing = throw Halt(fail(status, code, message, fields))

/** `{"success":true,"data":...,"message":"","meta":...}`; meta defaults to the server time. */
fun ok(data: Any? = emptyMap<String, Any>(), meta: Any? = null, message: String = ""): Reply =
    jsonReply(200, obj("success" to true, "data" to data, "message" to message, "meta" to (meta ?: mapOf("server_time" to stamp(now())))))

/** `{"success":false,"error":{"code":...,"fields":...},"message":...}` with [status]. */
fun fail(status: Int, code: String, message: String, fields: Any? = null): Reply =
    jsonReply(status, obj("success" to false, "error" to mapOf("code" to code, "fields" to fields), "message" to message))

fun jsonReply(status: Int, body: JsonElement) = Reply(status, body.toString().encodeToByteArray(), "application/json; charset=utf-8")

fun bytesReply(bytes: ByteArray, type: String, status: Int = 200) = Reply(status, bytes, type)

/** Kotlin values (maps, lists, strings, numbers, booleans, null, [Js]) as JSON. */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Js -> v.js()
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    is Array<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to js(it.second) })

/** A state object that knows its own JSON shape. */
interface Js { fun js(): JsonElement }

fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
