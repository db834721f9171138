/*
 * Wraps the authentication calls of LorreNorApi in suspend functions that return ApiResult through
 * safeCall. It covers password login with an OTP second step, phone OTP login, password reset and
 * registration. Calls that return AuthEnvelopeData save the access and refresh tokens in
 * TokenStore and copy the server's session_conflict into pendingSessionConflict for callers to
 * inspect. Reset and registration run in steps, where the ticket from a verify call is passed to
 * the call that follows it.
 */
package co.lorrenor.app.data

import android.os.Build

class AuthRepository(
    private val api: LorreNorApi,
    private val tokens: TokenStore,
) {
    suspend fun login(identifier: String, password: String): ApiResult<AuthEnvelopeData> {
        val res = safeCall {
            api.login(
                LoginRequest(
                    identifier = identifier,
                    password = password,
                    device_uuid = tokens.deviceUuid,
                    device_name = Build.MODEL,
                    os_version = Build.VERSION.RELEASE,
                    app_version = "0.1.0",
                )
            )
        }
        // Tokens are saved only when the server returns a non-blank access token. A success with a
        // blank token leaves both the stored tokens and the previous pendingSessionConflict
        // unchanged.
        if (res is ApiResult.Success && res.data.auth.access_token.isNotBlank()) {
            pendingSessionConflict = res.data.auth.session_conflict
            tokens.saveTokens(res.data.auth.access_token, res.data.auth.refresh_token)
        }
        return res
    }

    /**
     * This is the second step of password login. It exchanges the ticket and code for tokens and
     * saves them under the same non-blank rule as login.
     */
    suspend fun verifyLoginOtp(ticket: String, code: String): ApiResult<AuthEnvelopeData> {
        val res = safeCall {
            api.loginVerifyOtp(
                TwoFaVerifyRequest(
                    ticket = ticket,
                    code = code,
                )
            )
        }
        if (res is ApiResult.Success && res.data.auth.access_token.isNotBlank()) {
            pendingSessionConflict = res.data.auth.session_conflict
            tokens.saveTokens(res.data.auth.access_token, res.data.auth.refresh_token)
        }
        return res
    }

    suspend fun resendLoginOtp(ticket: String): ApiResult<AuthEnvelopeData> =
        safeCall {
            api.loginResendOtp(
                TwoFaResendRequest(ticket = ticket)
            )
        }

    suspend fun start(identifier: String): ApiResult<StartData> =
        safeCall { api.authStart(IdentifierRequest(identifier = identifier)) }

    suspend fun otpLoginRequest(phone: String): ApiResult<OtpSendData> =
        safeCall { api.otpLoginRequest(PhoneRequest(phone = phone)) }

    suspend fun otpLoginVerify(phone: String, code: String): ApiResult<AuthEnvelopeData> {
        val res = safeCall {
            api.otpLoginVerify(
                VerifyOtpRequest(phone = phone, code = code)
            )
        }
        if (res is ApiResult.Success && res.data.auth.access_token.isNotBlank()) {
            pendingSessionConflict = res.data.auth.session_conflict
            tokens.saveTokens(res.data.auth.access_token, res.data.auth.refresh_token)
        }
        return res
    }

    suspend fun resetRequest(phone: String): ApiResult<OtpSendData> =
        safeCall { api.resetRequest(PhoneRequest(phone = phone)) }

    suspend fun resetVerify(phone: String, code: String): ApiResult<ResetTicketData> =
        safeCall {
            api.resetVerify(
                VerifyOtpRequest(phone = phone, code = code)
            )
        }

    /**
     * Nothing here checks that password and confirm match before they are sent.
     */
    suspend fun resetComplete(ticket: String, password: String, confirm: String): ApiResult<EmptyData> =
        safeCall {
            api.resetComplete(
                ResetCompleteRequest(
                    reset_ticket = ticket,
                    password = password,
                    password_confirm = confirm,
                )
            )
        }

    suspend fun requestOtp(phone: String): ApiResult<EmptyData> =
        safeCall { api.registerRequestOtp(PhoneRequest(phone = phone)) }

    suspend fun verifyOtp(phone: String, code: String): ApiResult<TicketData> =
        safeCall {
            api.registerVerifyOtp(
                VerifyOtpRequest(phone = phone, code = code)
            )
        }

    suspend fun completeRegister(ticket: String, username: String, password: String): ApiResult<AuthEnvelopeData> {
        val res = safeCall {
            api.registerComplete(
                RegisterCompleteRequest(
                    registration_ticket = ticket,
                    username = username,
                    password = password,
                    device_uuid = tokens.deviceUuid,
                    device_name = Build.MODEL,
                )
            )
        }
        // Unlike the login paths, any success saves tokens here, even when access_token is blank.
        if (res is ApiResult.Success) {
            pendingSessionConflict = res.data.auth.session_conflict
            tokens.saveTokens(res.data.auth.access_token, res.data.auth.refresh_token)
        }
        return res
    }

    suspend fun me(): ApiResult<MeData> = safeCall { api.me() }

    suspend fun logout() {
        // The access token is read before clear(), because clearing the store would otherwise lose
        // the value needed for the server call.
        val access = tokens.accessToken
        // Local tokens are cleared first, so logging out on the device does not depend on the
        // network call.
        tokens.clear()
        // Server-side logout is best effort and only attempted with a token
        if (!access.isNullOrBlank()) {
            // The header is built from the captured token because the store is already empty. Any
            // exception from the call is discarded.
            runCatching { api.logout("Bearer $access") }
        }
    }

    suspend fun keepThisDevice(): ApiResult<EmptyData> = safeCall { api.keepThisDevice() }

    /**
     * This reads TokenStore only and makes no network check.
     */
    fun isLoggedIn(): Boolean = tokens.isLoggedIn


    /**
     * Holds session_conflict from the latest response that saved tokens. Each such success
     * overwrites it, possibly with null, and logout does not reset it.
     */
    var pendingSessionConflict: SessionConflict? = null
}
