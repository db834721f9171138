// Part of the stand-in for the LorreNor backend, which can't be had here: the signed-in user's own
// profile (nickname, avatar), kept on the accounts in StubState.
package co.lorrenor.stub

import java.util.Base64

/** ProfileDto of [u] as [viewer] sees it. */
fun StubState.profileDto(u: User, viewer: User?) = mapOf(
    "id" to u.id, "username" to u.username, "display_name" to u.nickname, "avatar_url" to avatarUrl(u).orEmpty(),
    "is_admin" to u.isAdmin, "tier" to u.subscription, "is_self" to (u == viewer),
    "visibility" to if (u.private) "private" else "public", "can_view" to (!u.private || u == viewer),
)

fun Routes.profile() {
    get("api/v1/profile") { user().let { ok(mapOf("profile" to state.profileDto(it, it) + ("privacy" to state.privacyDto(it)))) } }

    post("api/v1/profile") {
        val u = user()
        applyPrivacy(u)
        str("display_name")?.trim()?.let {
            if (it.length > 40) halt(422, "VALIDATION_ERROR", "نام نمایشی حداکثر ۴۰ کاراکتر است.", mapOf("display_name" to listOf("max:40")))
            u.nickname = it
        }
        ok(mapOf("profile" to state.profileDto(u, u)))
    }

    /** Body `cropped_avatar_data`: a `data:image/...;base64,` URL; served back at stub/avatar/{id}. */
    post("api/v1/profile/avatar") {
        val u = user()
        val m = Regex("data:(image/[\\w.+-]+);base64,(.+)", RegexOption.DOT_MATCHES_ALL).matchEntire(need("cropped_avatar_data"))
        val bytes = m?.let { runCatching { Base64.getMimeDecoder().decode(it.groupValues[2]) }.getOrNull() }
            ?: halt(422, "INVALID_IMAGE", "تصویر معتبر نیست.", mapOf("cropped_avatar_data" to listOf("invalid")))
        u.avatar = Blob(m.groupValues[1], bytes)
        u.avatarVersion++
        ok(mapOf("avatar_url" to state.avatarUrl(u)))
    }

    get("stub/avatar/{id}") {
        val blob = state.users.firstOrNull { it.id == int("id") }?.avatar ?: halt(404, "NOT_FOUND", "تصویری نیست.")
        bytesReply(blob.bytes, blob.type)
    }
}
