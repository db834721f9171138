// Part of the stand-in for the LorreNor backend, which can't be had here: the signed-in user's own
// profile (nickname, username, bio, gender, birth date, avatar, cover, interests), the lists they
// own, their notes and comments, and the subscription plans with a payment gateway that never pays.
package co.lorrenor.stub

import java.time.Instant
import java.util.Base64
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** What the profile holds beyond the account: the fields the edit sheet saves. */
class ProfileExtra {
    var bio = ""
    var gender: String? = null
    /** Gregorian `yyyy-MM-dd`, as the app sends it. */
    var birthdate: String? = null
    var cover: Blob? = null
    var coverVersion = 0
    /** (type, id) of each chosen interest: genre ids are [StubState.genres], actor/director ids are people. */
    val interests = mutableSetOf<Pair<String, Int>>()
}

/** A checkout the gateway stand-in opened; it is never paid ([paid] is set by test code alone). */
class Checkout(val ref: String, val buyer: User, val planKey: String, val giftTo: User?, val at: Instant = now()) { var paid = false }

class Plan(val key: String, val title: String, val subtitle: String, val days: Int, val price: Int, val featured: Boolean = false)

class ProfileState {
    val extras = mutableMapOf<Int, ProfileExtra>()
    val checkouts = mutableListOf<Checkout>()
    val plans = listOf(
        Plan("monthly", "یک‌ماهه", "تماشای نامحدود برای ۳۰ روز", 30, 149_000),
        Plan("quarterly", "سه‌ماهه", "۱۰٪ ارزان‌تر از ماهانه", 90, 399_000, featured = true),
        Plan("yearly", "یک‌ساله", "به‌صرفه‌ترین انتخاب", 365, 1_390_000),
    )

    fun of(u: User) = extras.getOrPut(u.id) { ProfileExtra() }
}

private val profileStates = WeakHashMap<StubState, ProfileState>()

val StubState.profiles: ProfileState get() = synchronized(profileStates) { profileStates.getOrPut(this) { ProfileState() } }

fun StubState.coverUrl(u: User): String = profiles.of(u).cover?.let { url("stub/cover/${u.id}?v=${profiles.of(u).coverVersion}") }.orEmpty()

/** ProfileDto of [u] as [viewer] sees it: counts, online state and (for another user) the relationship. */
fun StubState.profileDto(u: User, viewer: User?): Map<String, Any?> {
    val x = profiles.of(u)
    val canView = !u.private || u == viewer || (viewer != null && direct.follows(viewer, u))
    return mapOf(
        "id" to u.id, "username" to u.username, "display_name" to u.nickname, "bio" to x.bio,
        "avatar_url" to avatarUrl(u).orEmpty(), "cover_url" to coverUrl(u),
        "is_admin" to u.isAdmin, "tier" to u.subscription, "is_self" to (u == viewer),
        "visibility" to if (u.private) "private" else "public", "can_view" to canView,
        "counts" to mapOf("followers" to followersOf(u).size, "following" to followingOf(u).size, "pending_requests" to social.requests[u.id].orEmpty().size),
        "online" to mapOf("visible" to true, "is_online" to isOnlineNow(u)),
        "relationship" to viewer?.takeIf { it != u }?.let { v ->
            mapOf(
                "following_status" to followStatus(v, u), "follows_me" to direct.follows(u, v),
                "is_blocked" to (u.id in direct.blocks[v.id].orEmpty()), "follow_lists_visible" to canView,
                "allow_reactions" to true,
                "followed_by" to followersOf(u).filter { direct.follows(v, it) && it != v }.map { it.nickname },
            )
        },
    )
}

/** The caller's own profile with its privacy block, as GET/POST api/v1/profile answer it. */
private fun Call.ownProfile(u: User) = mapOf(
    "profile" to state.profileDto(u, u) + ("privacy" to state.privacyDto(u) + mapOf("gender" to state.profiles.of(u).gender, "birthdate" to state.profiles.of(u).birthdate)),
)

private val USERNAME_RULE = Regex("[a-z0-9_.]{3,30}")

/** Valid and free for [me] (their own name counts as free). */
fun StubState.usernameFree(name: String, me: User?) = users.none { it != me && it.username.equals(name, true) }

/** The interests catalogue: genres, then the people credited as actor or director. */
private fun Call.interestCatalogue(type: String): List<Map<String, Any?>> = when (type) {
    "genre" -> state.genres.map { mapOf("id" to it.id, "name" to it.name, "type" to "genre", "image_url" to null) }
    "actor", "director" -> state.detail.credits.filter { it.kind == type }.map { it.person }.distinct()
        .map { mapOf("id" to it.id, "name" to it.name, "type" to type, "image_url" to null) }
    else -> halt(422, "VALIDATION_ERROR", "نوع علاقه‌مندی معتبر نیست.", mapOf("type" to listOf("in:genre,actor,director")))
}

private fun Call.ownedList(id: Int?, me: User): TitleList =
    state.detail.lists.firstOrNull { it.id == id && it.owner == me } ?: halt(404, "NOT_FOUND", "لیست پیدا نشد.")

private fun faDigitsOf(n: Int) = n.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

fun Routes.profile() {
    get("api/v1/profile") { ok(ownProfile(user())) }

    /** Every field is checked before any is saved, so a refused edit changes nothing. */
    post("api/v1/profile") {
        val u = user()
        val x = state.profiles.of(u)
        val nick = str("display_name")?.trim()?.also {
            if (it.length > 40) halt(422, "VALIDATION_ERROR", "نام نمایشی حداکثر ۴۰ کاراکتر است.", mapOf("display_name" to listOf("max:40")))
        }
        val name = str("username")?.trim()?.lowercase()?.takeIf { it != u.username }?.also {
            if (!USERNAME_RULE.matches(it)) halt(422, "VALIDATION_ERROR", "نام کاربری فقط حروف انگلیسی، عدد، _ و . (۳ تا ۳۰) است.", mapOf("username" to listOf("invalid")))
            if (!state.usernameFree(it, u)) halt(422, "USERNAME_TAKEN", "این نام کاربری قبلاً گرفته شده است.", mapOf("username" to listOf("taken")))
        }
        val bio = present("bio")?.also {
            if (it.length > 500) halt(422, "VALIDATION_ERROR", "بیوگرافی حداکثر ۵۰۰ کاراکتر است.", mapOf("bio" to listOf("max:500")))
        }
        val gender = present("gender")?.also {
            if (it !in setOf("", "male", "female")) halt(422, "VALIDATION_ERROR", "جنسیت معتبر نیست.", mapOf("gender" to listOf("in:male,female")))
        }
        val birthdate = str("birthdate")?.also {
            val d = runCatching { java.time.LocalDate.parse(it) }.getOrNull()
            if (d == null || d.year < 1900 || d > java.time.LocalDate.now()) halt(422, "VALIDATION_ERROR", "تاریخ تولد معتبر نیست.", mapOf("birthdate" to listOf("date")))
        }
        applyPrivacy(u)
        nick?.let { u.nickname = it }
        name?.let { u.username = it }
        bio?.let { x.bio = it.trim() }
        gender?.let { x.gender = it.ifBlank { null } }
        birthdate?.let { x.birthdate = it }
        ok(ownProfile(u), message = "پروفایل ذخیره شد.")
    }

    /** Body `cropped_avatar_data`: a `data:image/...;base64,` URL; served back at stub/avatar/{id}. */
    post("api/v1/profile/avatar") {
        val u = user()
        u.avatar = dataImage("cropped_avatar_data")
        u.avatarVersion++
        ok(mapOf("avatar_url" to state.avatarUrl(u)))
    }

    post("api/v1/profile/avatar/delete") {
        val u = user()
        u.avatar = null
        u.avatarVersion++
        ok(mapOf("avatar_url" to ""))
    }

    get("stub/avatar/{id}") {
        val blob = state.users.firstOrNull { it.id == int("id") }?.avatar ?: halt(404, "NOT_FOUND", "تصویری نیست.")
        bytesReply(blob.bytes, blob.type)
    }

    /** Body `cropped_cover_data`, like the avatar; served back at stub/cover/{id}. */
    post("api/v1/profile/cover") {
        val u = user()
        val x = state.profiles.of(u)
        x.cover = dataImage("cropped_cover_data")
        x.coverVersion++
        ok(mapOf("cover_url" to state.coverUrl(u)))
    }

    post("api/v1/profile/cover/delete") {
        val u = user()
        state.profiles.of(u).apply { cover = null; coverVersion++ }
        ok(mapOf("cover_url" to ""))
    }

    get("stub/cover/{id}") {
        val blob = state.users.firstOrNull { it.id == int("id") }?.let { state.profiles.of(it).cover } ?: halt(404, "NOT_FOUND", "تصویری نیست.")
        bytesReply(blob.bytes, blob.type)
    }

    get("api/v1/profile/interests") {
        val x = state.profiles.of(user())
        ok(listOf("genre", "actor", "director").associateWith { type -> interestCatalogue(type).filter { (type to it["id"]) in x.interests } })
    }

    get("api/v1/profile/interests/search") {
        user()
        val q = need("q").trim()
        ok(mapOf("items" to interestCatalogue(need("type")).filter { (it["name"] as String).contains(q, true) }.take(20)))
    }

    post("api/v1/profile/interests/toggle") {
        val x = state.profiles.of(user())
        val type = need("type")
        val id = need("id").toIntOrNull()
        if (interestCatalogue(type).none { it["id"] == id }) halt(404, "NOT_FOUND", "این مورد پیدا نشد.")
        val key = type to id!!
        val active = if (key in x.interests) { x.interests -= key; false } else { x.interests += key; true }
        ok(mapOf("active" to active, "type" to type, "id" to id))
    }

    /** The caller's comments, newest first, with the title and the replies under each. */
    get("api/v1/profile/comments") {
        val me = user()
        val all = state.detail.comments
        ok(mapOf("items" to all.filter { it.user == me && it.parentId == null }.sortedByDescending { it.at }.map { c ->
            val t = state.title(c.titleId)
            val replies = all.filter { it.parentId == c.id && it.approved }
            mapOf(
                "id" to c.id, "body" to c.body, "is_spoiler" to c.spoiler, "time_label" to stamp(c.at),
                "likes_count" to c.reactions.values.count { it == "like" }, "dislikes_count" to c.reactions.values.count { it == "dislike" },
                "replies_count" to replies.size,
                "replies" to replies.map { r ->
                    mapOf("id" to r.id, "username" to r.user.username, "display_name" to r.user.nickname, "avatar_url" to state.avatarUrl(r.user).orEmpty(),
                        "body" to r.body, "time_label" to stamp(r.at))
                },
                "movie" to mapOf("slug" to t?.slug.orEmpty(), "title" to t?.titleFa.orEmpty(), "type" to if (t?.isSeries == true) "series" else "movie",
                    "poster_url" to t?.let { state.url(it.poster) }.orEmpty()),
            )
        }))
    }

    /** The caller's private notes on titles. */
    get("api/v1/movies/notes") {
        val me = user()
        ok(mapOf("items" to state.detail.notes.filterKeys { it.first == me.id }.mapNotNull { (key, note) ->
            state.title(key.second)?.let { t -> mapOf("note" to note, "updated_at" to "", "updated_fa" to "", "movie" to state.card(t, me)) }
        }))
    }

    post("api/v1/lists/update") {
        val me = user()
        val l = ownedList(int("id"), me)
        val title = need("title").trim()
        if (title.length > 80) halt(422, "VALIDATION_ERROR", "نام لیست حداکثر ۸۰ کاراکتر است.", mapOf("title" to listOf("max:80")))
        val visibility = str("visibility") ?: l.visibility
        if (visibility !in setOf("public", "private")) halt(422, "VALIDATION_ERROR", "نمایش لیست معتبر نیست.", mapOf("visibility" to listOf("in:public,private")))
        l.title = title
        l.visibility = visibility
        ok(message = "لیست به‌روز شد.")
    }

    post("api/v1/lists/delete") {
        val me = user()
        state.detail.lists -= ownedList(int("id"), me)
        ok(message = "لیست حذف شد.")
    }

    post("api/v1/lists/remove-movie") {
        val me = user()
        val l = ownedList(int("list_id"), me)
        val id = need("movie_id").toIntOrNull()
        if (!l.items.remove(id)) halt(404, "NOT_FOUND", "این عنوان در لیست نیست.")
        ok(mapOf("item_count" to l.items.size))
    }

    get("api/v1/subscription/plans") {
        ok(mapOf(
            "plans" to state.profiles.plans.map { p ->
                mapOf("plan_key" to p.key, "title" to p.title, "subtitle" to p.subtitle, "badge" to if (p.featured) "پیشنهاد ویژه" else "",
                    "label" to "${faDigitsOf(p.days)} روز", "is_featured" to p.featured, "plan_days" to p.days,
                    "base_price_toman" to p.price, "original_price_toman" to p.price)
            },
            "payment" to mapOf("gateway_enabled" to true, "receipt_enabled" to false, "card_number" to "", "card_holder" to ""),
        ))
    }

    /** Opens a payment at the gateway stand-in; [gift_to] names the user who would get the plan. */
    post("api/v1/subscription/checkout") {
        val me = user()
        val plan = state.profiles.plans.firstOrNull { it.key == need("plan_key") } ?: halt(404, "NOT_FOUND", "این طرح پیدا نشد.")
        val giftTo = str("gift_to")?.let { name -> state.users.firstOrNull { it.username.equals(name, true) } ?: halt(404, "USER_NOT_FOUND", "کاربر پیدا نشد.") }
        if (giftTo == me) halt(422, "VALIDATION_ERROR", "نمی‌شود به خودت هدیه بدهی.", mapOf("gift_to" to listOf("self")))
        val c = Checkout("pay_" + token(6), me, plan.key, giftTo)
        state.profiles.checkouts += c
        ok(mapOf("redirect_url" to state.url("stub/gateway/${c.ref}"), "public_ref" to c.ref, "plan_key" to plan.key))
    }

    /** The gateway never takes a payment here: every checkout stays unpaid. */
    get("api/v1/subscription/payment-status") {
        user()
        val c = state.profiles.checkouts.firstOrNull { it.ref == need("ref") } ?: halt(404, "NOT_FOUND", "پرداختی با این شناسه نیست.")
        ok(mapOf("paid" to c.paid, "state" to if (c.paid) "paid" else "pending", "status_message" to if (c.paid) "پرداخت تایید شد." else "پرداخت انجام نشده است."))
    }

    get("stub/gateway/{ref}") {
        val c = state.profiles.checkouts.firstOrNull { it.ref == str("ref") } ?: halt(404, "NOT_FOUND", "پرداختی با این شناسه نیست.")
        val html = "<html><body dir=\"rtl\"><h3>درگاه پرداخت (نمونه)</h3><p>طرح ${c.planKey} — پرداخت انجام نمی‌شود.</p>" +
            "<a href=\"${state.url("subscription/payment/return?ref=${c.ref}")}\">بازگشت به اپ</a></body></html>"
        bytesReply(html.encodeToByteArray(), "text/html; charset=utf-8")
    }
}

/** A body field as sent, blank included; null when absent or JSON null. */
private fun Call.present(name: String): String? = (body[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** A `data:image/...;base64,` body field as a [Blob], or 422 naming the field. */
private fun Call.dataImage(field: String): Blob {
    val m = Regex("data:(image/[\\w.+-]+);base64,(.+)", RegexOption.DOT_MATCHES_ALL).matchEntire(need(field))
    val bytes = m?.let { runCatching { Base64.getMimeDecoder().decode(it.groupValues[2]) }.getOrNull() }
        ?: halt(422, "INVALID_IMAGE", "تصویر معتبر نیست.", mapOf(field to listOf("invalid")))
    return Blob(m.groupValues[1], bytes)
}
