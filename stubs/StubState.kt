// Part of the stand-in for the LorreNor backend, which can't be had here: the in-memory state every
// route reads and writes (users, sessions, SMS codes, titles), with the hooks tests use to change it.
package co.lorrenor.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList

fun now(): Instant = Instant.now()

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

/** The backend's time format, e.g. `2025-03-01 18:30:00`. */
fun stamp(t: Instant): String = STAMP.format(t)

private val random = SecureRandom()

fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun sha256(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.encodeToByteArray()).joinToString("") { "%02x".format(it) }

/** An Iranian mobile number as `09xxxxxxxxx` (Persian digits and +98 accepted), or null. */
fun normPhone(s: String): String? {
    val d = s.map { c -> if (c in '۰'..'۹') '0' + (c - '۰') else if (c in '٠'..'٩') '0' + (c - '٠') else c }
        .filter { it.isDigit() }.joinToString("")
    val p = when {
        d.startsWith("0098") -> "0" + d.drop(4)
        d.startsWith("98") && d.length == 12 -> "0" + d.drop(2)
        d.length == 10 && d.startsWith("9") -> "0$d"
        else -> d
    }
    return p.takeIf { Regex("09\\d{9}").matches(it) && s.none { c -> c.isLetter() } }
}

/** `0912***4567`. */
fun maskPhone(p: String?): String = p?.let { it.take(4) + "***" + it.takeLast(4) } ?: ""

/** The password every seeded user has. */
const val SEED_PASSWORD = "lorrenor-123"

class Blob(val type: String, val bytes: ByteArray)

class User(val id: Int, var username: String, var phone: String?, var email: String?, password: String, var nickname: String) {
    private val salt = token(8)
    private var hash = sha256(salt + password)
    val createdAt: Instant = now()
    var isAdmin = false
    var twoFactor = false
    var private = false
    /** "none" for every account the stand-in makes; nothing in stubs/ sets it, only a test may. */
    var subscription = "none"
    var avatar: Blob? = null
    var avatarVersion = 0
    fun setPassword(p: String) { hash = sha256(salt + p) }
    fun checkPassword(p: String) = sha256(salt + p) == hash
}

class Device(val uuid: String, val name: String)

/** A signed-in device: the tokens the stand-in issued, their expiry, and whether another device displaced it. */
class Session(val id: Int, val user: User, val device: Device) {
    var access = ""
    var refresh = ""
    var accessExpires: Instant = now()
    var refreshExpires: Instant = now()
    val createdAt: Instant = now()
    var lastSeen: Instant = now()
    var displacedBy: Session? = null
    var revoked = false
    val deviceName get() = device.name
    val active get() = !revoked && displacedBy == null
}

/** One SMS the stand-in "sent". [purpose]: register, login, reset, 2fa. */
class Code(val phone: String, val code: String, val purpose: String, val issuedAt: Instant = now()) {
    var used = false
}

/** A short-lived ticket between two steps (2fa, register, reset). */
class Ticket(val id: String, val kind: String, val phone: String?, val user: User?, val device: Device?, val expires: Instant)

enum class RefreshMode { NORMAL, UNAVAILABLE, REFUSE }

class TitleGenre(val id: Int, val slug: String, val name: String)
class TitleEpisode(val id: Int, val number: Int, val title: String, val minutes: Int)
class TitleSeason(val id: Int, val number: Int, val title: String, val episodes: List<TitleEpisode>)

/** A film or (with seasons) a series. Images are paths on the stand-in itself: `state.url(t.poster)`. */
class Title(
    val id: Int, val slug: String, val titleFa: String, val titleEn: String, val year: Int,
    val genres: List<TitleGenre>, val minutes: Int, val imdb: Double, val plot: String,
    val seasons: List<TitleSeason> = emptyList(),
) {
    val isSeries get() = seasons.isNotEmpty()
    val poster get() = "stub/img/poster-$slug.png"
    val backdrop get() = "stub/img/backdrop-$slug.png"
}

/**
 * All of the stand-in's data. Routes run under this object's lock; tests change it through [edit]
 * (or the hooks below) while the app runs.
 */
class StubState {
    @Volatile var baseUrl = ""
    private var ids = 0
    fun nextId() = synchronized(this) { ++ids }

    val users = mutableListOf<User>()
    val sessions = mutableListOf<Session>()
    val tickets = mutableMapOf<String, Ticket>()
    /** Every SMS code sent, oldest first. */
    val codes = CopyOnWriteArrayList<Code>()
    /** Every request answered, oldest first. */
    val log = CopyOnWriteArrayList<Logged>()

    var accessTtl: Duration = Duration.ofMinutes(15)
    var refreshTtl: Duration = Duration.ofDays(30)
    /** Test hook: NORMAL, UNAVAILABLE (refresh answers 503) or REFUSE (refresh answers 401). */
    @Volatile var refreshMode = RefreshMode.NORMAL
    val features = mutableMapOf("otp_login" to true, "password_reset" to true, "register" to true)
    /** Non-null puts bootstrap into maintenance with this message. */
    @Volatile var maintenance: String? = null

    val genres = listOf("drama" to "درام", "crime" to "جنایی", "comedy" to "کمدی", "scifi" to "علمی-تخیلی", "family" to "خانوادگی")
        .mapIndexed { i, (slug, name) -> TitleGenre(i + 1, slug, name) }
    val titles = mutableListOf<Title>()

    init { seed() }

    fun <T> edit(block: StubState.() -> T): T = synchronized(this) { block() }

    fun url(path: String) = baseUrl + path

    @Synchronized fun user(username: String): User = users.first { it.username.equals(username, true) }

    /** By username, email or phone. */
    @Synchronized fun findUser(identifier: String): User? {
        val id = identifier.trim()
        val phone = normPhone(id)
        return users.firstOrNull { it.username.equals(id, true) || it.email.equals(id, true) || (phone != null && it.phone == phone) }
    }

    @Synchronized fun addUser(username: String, phone: String?, email: String?, password: String, nickname: String = username) =
        User(nextId(), username, phone, email, password, nickname).also { users += it }

    /** The user of a valid, unexpired access token (for the log), or null. */
    @Synchronized fun tokenUser(token: String?): User? =
        sessions.firstOrNull { token != null && it.access == token && !it.revoked && it.accessExpires > now() }?.user

    /**
     * A new session for [user] on [device]. One active device per account: the user's sessions on
     * other devices are displaced by it; the most recent of them is returned as the conflict.
     */
    @Synchronized fun signIn(user: User, device: Device): Pair<Session, Session?> {
        sessions.filter { it.user == user && it.device.uuid == device.uuid }.forEach { it.revoked = true }
        val others = sessions.filter { it.user == user && it.active }
        val s = Session(nextId(), user, device).also { issueTokens(it); sessions += it }
        others.forEach { it.displacedBy = s }
        return s to others.maxByOrNull { it.lastSeen }
    }

    /** [s] becomes the account's active device again; the others are displaced by it. */
    @Synchronized fun keep(s: Session) {
        s.displacedBy = null
        sessions.filter { it.user == s.user && it != s && it.active }.forEach { it.displacedBy = s }
    }

    @Synchronized fun issueTokens(s: Session) {
        s.access = "at_" + token()
        s.refresh = "rt_" + token()
        s.accessExpires = now() + accessTtl
        s.refreshExpires = now() + refreshTtl
    }

    /** Test hook: the user's access tokens answer 401 from now on, so the app's renewal runs. */
    @Synchronized fun expireAccess(username: String) {
        sessions.filter { it.user.username == username }.forEach { it.accessExpires = now().minusSeconds(1) }
    }

    @Synchronized fun sessionsOf(username: String) = sessions.filter { it.user.username == username && !it.revoked }

    /** Sends (records) a fresh random 6-digit code to [phone]. */
    fun sendCode(phone: String, purpose: String): Code =
        Code(phone, "%06d".format(random.nextInt(1_000_000)), purpose).also { codes += it }

    fun lastCode(phone: String): Code? = codes.lastOrNull { it.phone == phone }

    /** True (and the code spent) when [code] is the latest unused code for [phone] and [purpose], under 5 minutes old. */
    @Synchronized fun takeCode(phone: String, purpose: String, code: String): Boolean {
        val c = codes.lastOrNull { it.phone == phone && it.purpose == purpose } ?: return false
        if (c.used || c.code != code.trim() || c.issuedAt < now().minusSeconds(300)) return false
        c.used = true
        return true
    }

    @Synchronized fun newTicket(kind: String, phone: String?, user: User? = null, device: Device? = null, ttl: Long = 900) =
        Ticket(token(16), kind, phone, user, device, now().plusSeconds(ttl)).also { tickets[it.id] = it }

    /** The live ticket [id] of [kind], or null; `tickets.remove(id)` spends it. */
    @Synchronized fun ticket(id: String?, kind: String): Ticket? = tickets[id]?.takeIf { it.kind == kind && it.expires > now() }

    /** The requests recorded for [path] (no leading slash). */
    fun called(path: String) = log.filter { it.path == path }

    private fun seed() {
        addUser("sara", "09121234567", "sara@example.com", SEED_PASSWORD, "سارا")
        addUser("reza", "09351112233", "reza@example.com", SEED_PASSWORD, "رضا").twoFactor = true
        addUser("mina", "09191234567", null, SEED_PASSWORD, "مینا").private = true
        val g = genres.associateBy { it.slug }
        fun film(slug: String, fa: String, en: String, year: Int, gs: List<String>, minutes: Int, imdb: Double, plot: String, seasons: List<TitleSeason> = emptyList()) {
            titles += Title(nextId(), slug, fa, en, year, gs.map { g.getValue(it) }, minutes, imdb, plot, seasons)
        }
        film("along-the-night", "در امتداد شب", "Along the Night", 2021, listOf("drama", "crime"), 112, 7.4, "راننده‌ای شبانه درگیر پرونده‌ای می‌شود که زندگی‌اش را دگرگون می‌کند.")
        film("house-in-the-fog", "خانه‌ای در مه", "A House in the Fog", 2019, listOf("drama", "family"), 98, 7.1, "خانواده‌ای پس از سال‌ها به خانه‌ی قدیمی کنار دریا برمی‌گردد.")
        film("red-planet-run", "فرار از سیاره‌ی سرخ", "Red Planet Run", 2023, listOf("scifi"), 124, 6.8, "گروهی کوچک باید پیش از طوفان از پایگاه مریخ بگریزند.")
        film("laughter-bazaar", "بازار خنده", "Laughter Bazaar", 2020, listOf("comedy", "family"), 91, 6.5, "دو برادر مغازه‌ی پدری را به صحنه‌ی نمایش تبدیل می‌کنند.")
        var ep = 0
        fun season(n: Int, vararg names: String) =
            TitleSeason(nextId(), n, "فصل $n", names.map { TitleEpisode(nextId(), ++ep, it, 45) }).also { ep = 0 }
        film("city-of-shadows", "شهر سایه‌ها", "City of Shadows", 2022, listOf("crime", "drama"), 45, 8.1,
            "کارآگاهی جوان رد یک باند قدیمی را در کوچه‌های شهر دنبال می‌کند.",
            listOf(season(1, "آغاز", "ردپا", "شب بی‌پایان"), season(2, "بازگشت", "پایان بازی")))
    }
}
