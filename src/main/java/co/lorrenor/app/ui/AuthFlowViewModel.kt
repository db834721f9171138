/*
 * Holds the Compose state for a sign-in, password-reset and registration flow and moves the screen
 * between steps. Each submit checks its inputs, launches in viewModelScope, sets loading and
 * clears error, then calls authRepository or profileRepository. On ApiResult.Success it changes
 * step or face, and on Failure it copies the message into error. One otpCode field and one
 * resendIn countdown serve every code screen, and resend picks its request from the current step
 * and otpCtx. The private tickets and phones saved by each request must be set before the matching
 * verify or complete call, so the steps must run in order.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives the whole auth flow. The sign-in screen is a single unified
 * "شماره موبایل یا نام کاربری" field (face = `none`) plus a single button:
 *   • none     → a single start request detects mode:
 *                  password → face password/code
 *                  otp      → unregistered phone: verify reg OTP
 *   • password → password → login → 2FA → face code (login_otp)
 */
class AuthFlowViewModel(private val container: AppContainer) : ViewModel() {

    // nav
    internal var step by mutableStateOf(AuthStep.Start)
        private set
    var loading by mutableStateOf(false)
        private set
    /** Non-null → the screen shows an inline error banner; null hides it. */
    var error by mutableStateOf<String?>(null)

    // ── shared ──
    var identifier by mutableStateOf("")
    /** The one-step password/code face (auto-detected; not user-selected). */
    var face by mutableStateOf(SecretFace.None)
        private set
    var password by mutableStateOf("")

    // ── face=code context (login_otp via login OR otp_login) ──
    /** True when the entered identifier was a phone number. */
    var enteredPhone by mutableStateOf(false)
        private set
    var maskedPhone by mutableStateOf("")
        private set
    /** Whether sign-in by one-time code is offered. */
    var otpLoginEnabled by mutableStateOf(false)
        private set
    /** Whether the password reset flow is offered. */
    var resetEnabled by mutableStateOf(false)
        private set
    var otpCode by mutableStateOf("")
    var resendIn by mutableStateOf(0)
        private set
    /**
     * Only one countdown runs at a time, because startCountdown cancels the previous job before it
     * launches a new one.
     */
    private var countdownJob: Job? = null
    /**
     * Set by loginPassword when the server asks for a second factor. Read only by verifyLoginOtp
     * in submitStartOtp and by resendLoginOtp in resend.
     */
    private var twoFaTicket = ""
    /**
     * Set only after otpLoginRequest succeeds, so submitStartOtp and resend always use the phone
     * the code was actually sent to.
     */
    private var otpPhone = ""
    /**
     * submitStartOtp sends any value other than '2fa' to otpLoginVerify, and resend does nothing
     * for an empty value outside the RegCode and ResetCode steps.
     */
    var otpCtx by mutableStateOf("")    // '' | 'login' (otp_login) | '2fa' (login_otp)
        private set

    // ── phone-entry (shared by otp_login + reset start phone) ──
    var phoneEntryCtx by mutableStateOf("")
        private set
    var entryPhone by mutableStateOf("")

    // ── reset ──
    var resetPhoneMasked by mutableStateOf("")
        private set
    var newPass by mutableStateOf("")
    var newPass2 by mutableStateOf("")
    /**
     * Set when resetRequest succeeds and reused by resetVerify and by resend on the ResetCode
     * step.
     */
    private var resetPhone = ""
    /**
     * Comes from resetVerify and is the only credential passed to resetComplete.
     */
    private var resetTicket = ""

    // ── registration ──
    var regPhone by mutableStateOf("")
        private set
    var username by mutableStateOf("")
        private set
    var unameState by mutableStateOf(UnameState.Idle)
        private set
    private var unameJob: Job? = null
    /**
     * Comes from verifyOtp on the RegCode step and is needed by completeRegister.
     */
    private var regTicket = ""
    var regPass by mutableStateOf("")
    var regPass2 by mutableStateOf("")

    // ── profile ──
    var nickname by mutableStateOf("")
    /** Index into the preset avatars; -1 when none is chosen. */
    var avatarPreset by mutableStateOf(-1)
    /** data-URL for an uploaded image. */
    var avatarData by mutableStateOf("")

    // ── Start ────────────────────────────────────────────────────────────────
    fun onIdentifier(v: String) {
        identifier = v
        // Editing after a mode was detected drops back to face None, so the next submit runs
        // detect again instead of logging in with a stale mode.
        if (face != SecretFace.None) resetStart() // editing re-detects
        error = null
    }

    private fun resetStart() {
        face = SecretFace.None
        password = ""
        otpCode = ""
        otpCtx = ""
        // Cancelling the job leaves resendIn frozen at its last value, which is why it is zeroed
        // explicitly next.
        countdownJob?.cancel()
        resendIn = 0
    }

    /**
     * Also cancels any running countdown and clears the password and code through resetStart.
     */
    fun backToStart() { step = AuthStep.Start; resetStart(); error = null }
    /** Back on a fallback code page returns to the password face (the primary path). */
    fun backToPassword() { face = SecretFace.Password; otpCtx = ""; otpCode = ""; error = null }

    /**
     * The same button does three jobs depending on face: detect the mode, log in with the
     * password, or verify the code.
     */
    fun submitStart(onSuccess: () -> Unit) {
        when (face) {
            SecretFace.None -> detect()
            SecretFace.Password -> loginPassword(onSuccess)
            SecretFace.Code -> submitStartOtp(onSuccess)
        }
    }

    /** none → a single start request detects mode. */
    private fun detect() = viewModelScope.launch {
        val q = identifier.trim()
        // An empty identifier stops here before loading is set, so no request is sent.
        if (q.isEmpty()) { error = "شماره موبایل یا نام کاربری را وارد کن."; return@launch }
        loading = true; error = null
        when (val r = container.authRepository.start(q)) {
            is ApiResult.Success -> {
                loading = false
                val d = r.data
                // Any mode other than "password" is treated as an unregistered phone and goes to
                // registration code entry.
                if (d.mode == "password") {
                    enteredPhone = d.entered_phone
                    maskedPhone = d.masked_phone
                    otpLoginEnabled = d.otp_login_enabled
                    resetEnabled = d.reset_enabled
                    face = SecretFace.Password
                } else {
                    // Falls back to the typed identifier when the server returns a blank phone.
                    regPhone = if (d.phone.isNotBlank()) d.phone else q
                    otpCode = ""
                    // A missing cooldown defaults to 90 seconds; for example, null starts a
                    // 90-second wait before resend is allowed.
                    startCountdown(d.cooldown ?: 90)
                    step = AuthStep.RegCode
                }
            }
            is ApiResult.Failure -> { loading = false; error = r.message }
        }
    }

    /** password → login; failure → inline error; 2FA → code face (login_otp). */
    private fun loginPassword(onSuccess: () -> Unit) = viewModelScope.launch {
        if (password.isBlank()) { error = "رمز عبورت را وارد کن."; return@launch }
        loading = true; error = null
        when (val r = container.authRepository.login(identifier.trim(), password)) {
            is ApiResult.Success -> {
                loading = false
                if (r.data.requires_2fa) {
                    twoFaTicket = r.data.ticket
                    // Keeps the mask received from start when the login response returns a blank
                    // one.
                    maskedPhone = r.data.phone_mask.ifBlank { maskedPhone }
                    otpCtx = "2fa"
                    otpCode = ""
                    face = SecretFace.Code // OTP field on the same one-step face
                    startCountdown(r.data.cooldown ?: 90)
                } else {
                    // onSuccess is called only when no second factor is required; otherwise the
                    // code face must be completed first.
                    onSuccess()
                }
            }
            is ApiResult.Failure -> { loading = false; error = r.message }
        }
    }

    // ── OTP Login (phone-only) ───────────────────────────────────────────────
    fun tapOtpLogin() {
        // enteredPhone comes from the start response. When the identifier was a username, the user
        // must type a phone on the PhoneEntry step first.
        if (!enteredPhone) {
            phoneEntryCtx = "otplogin"
            entryPhone = ""
            step = AuthStep.PhoneEntry
        } else requestOtpLogin(identifier.trim())
    }

    private fun requestOtpLogin(phone: String) = viewModelScope.launch {
        loading = true; error = null
        when (val r = container.authRepository.otpLoginRequest(phone)) {
            is ApiResult.Success -> {
                loading = false
                otpPhone = phone
                maskedPhone = r.data.phone_mask.ifBlank { maskedPhone }
                otpCtx = "login"
                otpCode = ""
                face = SecretFace.Code // OTP field on the same one-step face
                // Returns from PhoneEntry to Start, because the code field lives on the start
                // screen's Code face.
                if (step != AuthStep.Start) step = AuthStep.Start
                startCountdown(r.data.cooldown ?: 90)
            }
            is ApiResult.Failure -> { loading = false; error = r.message }
        }
    }

    // ── Forgot / Reset (phone-only) ──────────────────────────────────────────
    fun tapForgot() {
        if (!enteredPhone) {
            phoneEntryCtx = "reset"
            entryPhone = ""
            step = AuthStep.PhoneEntry
        } else requestReset(identifier.trim())
    }

    /**
     * Shared by tapForgot and submitPhoneEntry. Success moves to ResetCode with a fresh code field
     * and countdown.
     */
    private fun requestReset(phone: String) = viewModelScope.launch {
        loading = true; error = null
        when (val r = container.authRepository.resetRequest(phone)) {
            is ApiResult.Success -> {
                loading = false
                resetPhone = phone
                resetPhoneMasked = r.data.phone_mask
                otpCode = ""
                step = AuthStep.ResetCode
                startCountdown(r.data.cooldown ?: 90)
            }
            is ApiResult.Failure -> { loading = false; error = r.message }
        }
    }

    /** Shared phone-entry submit (ctx = reset | otplogin). */
    fun submitPhoneEntry() {
        val v = entryPhone.trim()
        if (v.isEmpty()) { error = "شماره موبایل را وارد کن."; return }
        // Validation here is synchronous, and the request functions launch their own coroutines.
        if (phoneEntryCtx == "reset") requestReset(v) else requestOtpLogin(v)
    }

    // ── OTP submits (login / 2fa) ────────────────────────────────────────────
    private fun submitStartOtp(onSuccess: () -> Unit) = viewModelScope.launch {
        val code = otpCode.trim()
        // Only the trimmed length is checked. "12345" is rejected here, while longer or non-digit
        // input is passed on to the server.
        if (code.length < 6) { error = "کد ۶ رقمی را کامل وارد کن."; return@launch }
        loading = true; error = null
        // Picks the verify call from otpCtx: '2fa' uses the ticket, and anything else uses
        // otpPhone.
        val res = if (otpCtx != "2fa") {
            container.authRepository.otpLoginVerify(otpPhone, code)
        } else container.authRepository.verifyLoginOtp(twoFaTicket, code)
        when (res) {
            is ApiResult.Success -> { loading = false; onSuccess() }
            is ApiResult.Failure -> { loading = false; otpCode = ""; error = res.message }
        }
    }

    // ── Reset OTP → ticket ───────────────────────────────────────────────────
    fun submitResetCode() = viewModelScope.launch {
        val code = otpCode.trim()
        if (code.length < 6) { error = "کد ۶ رقمی را کامل وارد کن."; return@launch }
        loading = true; error = null
        when (val r = container.authRepository.resetVerify(resetPhone, code)) {
            is ApiResult.Success -> {
                loading = false
                // The new-password fields are cleared before showing ResetPass so no earlier input
                // carries over.
                resetTicket = r.data.reset_ticket
                newPass = ""; newPass2 = ""
                step = AuthStep.ResetPass
            }
            is ApiResult.Failure -> { loading = false; otpCode = ""; error = r.message }
        }
    }
    fun submitResetPass() = viewModelScope.launch {
        // Local checks run before any request: at least 8 characters, and both entries must match.
        if (newPass.length < 8) { error = "رمز عبور باید حداقل ۸ کاراکتر باشد."; return@launch }
        if (newPass != newPass2) { error = "تکرار رمز با رمز اصلی یکسان نیست."; return@launch }
        loading = true; error = null
        when (val r = container.authRepository.resetComplete(resetTicket, newPass, newPass2)) {
            is ApiResult.Success -> {
                loading = false
                // backToStart sets face to None, so face must be set to Password after it, not
                // before.
                backToStart() // password now set → password face
                face = SecretFace.Password
            }
            is ApiResult.Failure -> { loading = false; error = r.message }
        }
    }

    // ── Registration ─────────────────────────────────────────────────────────
    fun submitRegCode() = viewModelScope.launch {
        val code = otpCode.trim()
        if (code.length < 6) { error = "کد ۶ رقمی را کامل وارد کن."; return@launch }
        loading = true; error = null
        when (val r = container.authRepository.verifyOtp(regPhone, code)) {
            is ApiResult.Success -> {
                loading = false
                regTicket = r.data.registration_ticket
                step = AuthStep.RegAccount
            }
            is ApiResult.Failure -> { loading = false; otpCode = ""; error = r.message }
        }
    }

    fun onUsername(v: String) {
        // Lowercases and keeps only a–z, 0–9, '_' and '.'; for example, "Ali.Reza!" becomes
        // "ali.reza".
        val c = v.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' }
        username = c
        // Cancelling the pending check debounces typing, so only the last value is sent after the
        // delay.
        unameJob?.cancel()
        // Zero characters gives Idle, and one or two characters gives Invalid, without any server
        // request.
        if (c.length < 3) { unameState = if (c.isEmpty()) UnameState.Idle else UnameState.Invalid; return }
        unameState = UnameState.Checking
        unameJob = viewModelScope.launch {
            delay(350)
            when (val r = container.profileRepository.usernameAvailable(c)) {
                is ApiResult.Success -> if (username == c) {
                    unameState = if (r.data.valid && r.data.available) UnameState.Free else UnameState.Taken
                }
                is ApiResult.Failure -> if (username == c) unameState = UnameState.Idle
            }
        }
    }
    fun submitRegAccount() = viewModelScope.launch {
        if (username.length < 3) { error = "نام کاربری را انتخاب کن (حداقل ۳ کاراکتر انگلیسی)."; return@launch }
        // Requires a confirmed Free state, so a submit while Checking or Taken is refused.
        if (unameState != UnameState.Free) { error = "این نام کاربری در دسترس نیست؛ یکی دیگر انتخاب کن."; return@launch }
        if (regPass.length < 8) { error = "رمز عبور باید حداقل ۸ کاراکتر باشد."; return@launch }
        if (regPass != regPass2) { error = "تکرار رمز با رمز اصلی یکسان نیست."; return@launch }
        loading = true; error = null
        when (val r = container.authRepository.completeRegister(regTicket, username, regPass)) {
            is ApiResult.Success -> { loading = false; step = AuthStep.RegProfile }
            is ApiResult.Failure -> { loading = false; error = r.message }
        }
    }

    // ── Profile ─────────────────────────────────────────────────────────────
    /**
     * Save chosen profile bits then finish. [dataUrlForPreset] supplies the
     * preset's data-URL.
     */
    fun finishProfile(dataUrlForPreset: (Int) -> String, onDone: () -> Unit) =
        viewModelScope.launch {
            loading = true; error = null
            // The nickname result is not checked, so the avatar save and onDone still run if it
            // fails.
            if (nickname.isNotBlank()) container.profileRepository.updateNickname(nickname.trim())
            val avatar = when {
                // An uploaded image wins over a preset. Preset -1 means no preset, so with neither
                // set no avatar is saved.
                avatarData.isNotBlank() -> avatarData
                // dataUrlForPreset is called only for a chosen preset index of 0 or higher.
                avatarPreset >= 0 -> dataUrlForPreset(avatarPreset)
                else -> null
            }
            if (avatar != null) container.profileRepository.saveAvatar(avatar)
            loading = false
            // onDone runs once both optional saves have returned, whatever their results.
            onDone()
        }

    // ── Resend OTP (per face) ────────────────────────────────────────────────
    fun resend() = viewModelScope.launch {
        // Blocks resend while the countdown is above zero or another request is loading. resend
        // itself does not set loading.
        if (resendIn > 0 || loading) return@launch
        error = null
        // The step is checked before otpCtx, so the registration and reset code screens take
        // priority over any login context.
        val res = when {
            step == AuthStep.RegCode -> container.authRepository.requestOtp(regPhone)
            step == AuthStep.ResetCode -> container.authRepository.resetRequest(resetPhone)
            otpCtx == "2fa" -> container.authRepository.resendLoginOtp(twoFaTicket)
            otpCtx == "login" -> container.authRepository.otpLoginRequest(otpPhone)
            else -> return@launch
        }
        when (res) {
            is ApiResult.Success -> startCountdown(90)
            is ApiResult.Failure -> error = res.message
        }
    }

    /**
     * Restarts the countdown and lowers resendIn by one each second until it reaches zero; for
     * example, 90 reaches zero after about 90 one-second ticks.
     */
    private fun startCountdown(seconds: Int) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            resendIn = seconds
            while (resendIn > 0) { delay(1000); resendIn -= 1 }
        }
    }
}
