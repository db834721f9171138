// Part of the stand-in for the LorreNor backend, which can't be had here: sign-in, session renewal,
// sign-out and the current user, against the accounts and sessions held in StubState.
package co.lorrenor.stub

/** UserDto. */
fun StubState.userDto(u: User) = mapOf(
    "id" to u.id, "username" to u.username, "display_name" to u.nickname, "is_admin" to u.isAdmin,
    "avatar_url" to avatarUrl(u), "phone_verified" to (u.phone != null), "created_at" to stamp(u.createdAt),
)

fun StubState.avatarUrl(u: User): String? = u.avatar?.let { url("stub/avatar/${u.id}?v=${u.avatarVersion}") }

/** AuthEnvelopeData for a signed-in session; [conflict] is the device it displaced, if any. */
fun StubState.authData(s: Session, conflict: Session? = null) = mapOf(
    "user" to userDto(s.user),
    "auth" to mapOf(
        "access_token" to s.access, "refresh_token" to s.refresh,
        "access_expires_at" to stamp(s.accessExpires), "refresh_expires_at" to stamp(s.refreshExpires),
        "token_type" to "Bearer",
        "session_conflict" to conflict?.let { mapOf("device" to it.deviceName, "last_seen_at" to stamp(it.lastSeen)) },
    ),
)

/** The device named by the body's `device_uuid`/`device_name`, else by the `X-Device-Uuid` header. */
fun Call.device() = Device(str("device_uuid") ?: deviceUuid ?: "unknown-device", str("device_name") ?: "Android")

fun Routes.auth() {
    post("api/v1/auth/login") {
        val u = state.findUser(need("identifier"))
        if (u == null || !u.checkPassword(need("password"))) halt(422, "INVALID_CREDENTIALS", "نام کاربری یا رمز عبور اشتباه است.")
        ok(if (u.twoFactor && u.phone != null) twoFactorStep(state.newTicket("2fa", u.phone, u, device())) else state.signIn(u, device()).let { state.authData(it.first, it.second) })
    }

    post("api/v1/auth/refresh") {
        when (state.refreshMode) {
            RefreshMode.UNAVAILABLE -> halt(503, "SERVICE_UNAVAILABLE", "سرویس موقتاً در دسترس نیست.")
            RefreshMode.REFUSE -> halt(401, "INVALID_REFRESH_TOKEN", "نشست منقضی شده است؛ دوباره وارد شوید.")
            RefreshMode.NORMAL -> Unit
        }
        val token = need("refresh_token")
        val s = state.sessions.firstOrNull { it.refresh == token && !it.revoked && it.refreshExpires > now() }
            ?: halt(401, "INVALID_REFRESH_TOKEN", "نشست منقضی شده است؛ دوباره وارد شوید.")
        state.issueTokens(s)
        ok(state.authData(s))
    }

    post("api/v1/auth/logout") {
        state.sessions.firstOrNull { it.access == bearer }?.revoked = true
        ok()
    }

    get("api/v1/me") { ok(mapOf("user" to state.userDto(user()))) }
}

/** AuthEnvelopeData asking for the SMS code of a 2FA sign-in; sends that code. */
private fun Call.twoFactorStep(t: Ticket): Map<String, Any?> {
    state.sendCode(t.phone!!, "2fa")
    return mapOf("requires_2fa" to true, "ticket" to t.id, "phone_mask" to maskPhone(t.phone), "cooldown" to 60)
}
