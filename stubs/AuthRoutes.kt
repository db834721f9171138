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
        if (u.twoFactor && u.phone != null) ok(twoFactorStep(state.newTicket("2fa", u.phone, u, device()))) else signedIn(u, device())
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

    /** Known account → password face; an unregistered phone → a registration code is sent. */
    post("api/v1/auth/start") {
        val id = need("identifier")
        val u = state.findUser(id)
        val phone = normPhone(id)
        when {
            u != null -> ok(mapOf(
                "mode" to "password", "entered_phone" to (phone != null), "masked_phone" to maskPhone(u.phone),
                "otp_login_enabled" to (u.phone != null && state.features["otp_login"] == true),
                "reset_enabled" to (u.phone != null && state.features["password_reset"] == true),
            ))
            phone != null -> {
                state.sendCode(phone, "register")
                ok(mapOf("mode" to "otp", "entered_phone" to true, "masked_phone" to maskPhone(phone), "phone" to phone, "cooldown" to COOLDOWN))
            }
            else -> halt(404, "USER_NOT_FOUND", "حسابی با این نام کاربری پیدا نشد.")
        }
    }

    post("api/v1/auth/login/verify-otp") {
        val t = state.ticket(need("ticket"), "2fa") ?: halt(422, "INVALID_TICKET", "زمان ورود گذشته است؛ دوباره وارد شوید.")
        checkCode(t.phone!!, "2fa")
        state.tickets.remove(t.id)
        signedIn(t.user!!, t.device!!)
    }

    post("api/v1/auth/login/resend-otp") {
        ok(twoFactorStep(state.ticket(need("ticket"), "2fa") ?: halt(422, "INVALID_TICKET", "زمان ورود گذشته است؛ دوباره وارد شوید.")))
    }

    /** The caller's device becomes the account's one active device; the others are displaced. */
    post("api/v1/auth/keep-this-device") {
        state.keep(session(allowDisplaced = true))
        ok()
    }

    post("api/v1/auth/register/request-otp") {
        val phone = phone()
        if (state.findUser(phone) != null) halt(409, "PHONE_TAKEN", "این شماره قبلاً ثبت شده است؛ وارد حساب شوید.")
        state.sendCode(phone, "register")
        ok()
    }

    post("api/v1/auth/register/verify-otp") {
        val phone = phone()
        checkCode(phone, "register")
        val t = state.newTicket("register", phone)
        ok(mapOf("registration_ticket" to t.id, "expires_in" to 900))
    }

    post("api/v1/auth/register/complete") {
        val t = state.ticket(need("registration_ticket"), "register") ?: halt(422, "INVALID_TICKET", "زمان ثبت‌نام گذشته است؛ دوباره شروع کن.")
        val name = need("username").lowercase()
        if (!USERNAME.matches(name)) halt(422, "VALIDATION_ERROR", "نام کاربری معتبر نیست.", mapOf("username" to listOf("invalid")))
        if (state.findUser(name) != null) halt(409, "USERNAME_TAKEN", "این نام کاربری گرفته شده است.", mapOf("username" to listOf("taken")))
        val password = newPassword("password")
        if (state.findUser(t.phone!!) != null) halt(409, "PHONE_TAKEN", "این شماره قبلاً ثبت شده است؛ وارد حساب شوید.")
        state.tickets.remove(t.id)
        signedIn(state.addUser(name, t.phone, null, password), device())
    }

    get("api/v1/auth/username-available") {
        val name = need("username").lowercase()
        val valid = USERNAME.matches(name); val free = state.findUser(name) == null
        ok(mapOf("username" to name, "valid" to valid, "available" to free),
            message = if (!valid) "نام کاربری معتبر نیست." else if (free) "این نام کاربری آزاد است." else "این نام کاربری گرفته شده است.")
    }

    post("api/v1/auth/otp-login/request") { ok(codeSent(accountPhone(), "login")) }

    post("api/v1/auth/otp-login/verify") {
        val phone = accountPhone()
        checkCode(phone, "login")
        signedIn(state.findUser(phone)!!, device())
    }

    post("api/v1/auth/password-reset/request") { ok(codeSent(accountPhone(), "reset")) }

    post("api/v1/auth/password-reset/verify") {
        val phone = accountPhone()
        checkCode(phone, "reset")
        ok(mapOf("reset_ticket" to state.newTicket("reset", phone, state.findUser(phone)).id, "expires_in" to 900))
    }

    post("api/v1/auth/password-reset/complete") {
        val t = state.ticket(need("reset_ticket"), "reset") ?: halt(422, "INVALID_TICKET", "زمان بازیابی گذشته است؛ دوباره شروع کن.")
        val password = newPassword("password")
        if (password != str("password_confirm")) halt(422, "VALIDATION_ERROR", "تکرار رمز با رمز اصلی یکسان نیست.", mapOf("password_confirm" to listOf("mismatch")))
        state.tickets.remove(t.id)
        t.user!!.setPassword(password)
        state.sessions.filter { it.user == t.user }.forEach { it.revoked = true }
        ok()
    }
}

private const val COOLDOWN = 60
private val USERNAME = Regex("[a-z0-9_.]{3,30}")

private fun Call.signedIn(u: User, d: Device) = state.signIn(u, d).let { (s, conflict) -> ok(state.authData(s, conflict)) }

private fun Call.phone() = normPhone(need("phone")) ?: halt(422, "INVALID_PHONE", "شماره موبایل معتبر نیست.", mapOf("phone" to listOf("invalid")))

/** The body's phone, which must belong to an account. */
private fun Call.accountPhone() = phone().also { if (state.findUser(it) == null) halt(404, "USER_NOT_FOUND", "حسابی با این شماره پیدا نشد.") }

private fun Call.checkCode(phone: String, purpose: String) {
    if (!state.takeCode(phone, purpose, need("code"))) halt(422, "INVALID_CODE", "کد واردشده درست نیست یا منقضی شده است.", mapOf("code" to listOf("invalid")))
}

private fun Call.codeSent(phone: String, purpose: String): Map<String, Any?> {
    state.sendCode(phone, purpose)
    return mapOf("phone_mask" to maskPhone(phone), "cooldown" to COOLDOWN)
}

private fun Call.newPassword(field: String) = need(field).also {
    if (it.length < 8) halt(422, "VALIDATION_ERROR", "رمز عبور باید حداقل ۸ کاراکتر باشد.", mapOf(field to listOf("min:8")))
}

/** AuthEnvelopeData asking for the SMS code of a 2FA sign-in; sends that code. */
private fun Call.twoFactorStep(t: Ticket) = codeSent(t.phone!!, "2fa") + mapOf("requires_2fa" to true, "ticket" to t.id)
