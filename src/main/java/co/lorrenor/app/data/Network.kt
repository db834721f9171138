package co.lorrenor.app.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import retrofit2.HttpException

/**
 * Single place a refresh round-trip is performed. Deciding Refused vs
 * Unavailable here means a transient 408/429/5xx can't sign the user out.
 */
fun renewSession(api: RefreshApi, refreshToken: String, deviceUuid: String): Renewal {
    // Any exception (IOException connect-errors AND the non-IO parse/etc. ones)
    // means we obtained no auth at all → transiently unavailable, never Refused.
    return try {
        val response = api.refresh(RefreshRequest(refreshToken, deviceUuid)).execute()
        // A body that fails to parse or reports success=false yields no auth, so the status code
        // alone decides; a 200 with success=false is Refused.
        val auth = response.body()?.takeIf { it.success }?.data?.auth
        val status = response.code()
        if (auth != null && auth.access_token.isNotBlank()) {
            Renewal.Renewed(auth.access_token, auth.refresh_token)
        } else if (status != 408 && status != 429 && status < 500) {
            // No usable auth and not a rate-limit or server-side status: the
            // refresh token was rejected, so sign out.
            Renewal.Refused
        } else {
            // 408/429/5xx are transient: retry later instead of signing out.
            Renewal.Unavailable
        }
    } catch (_: Exception) {
        Renewal.Unavailable
    }
}

/**
 * Runs [block] and wraps its envelope as an [ApiResult]. Network/parse failures
 * become a Failure; only cancellation is rethrown.
 */
suspend fun <T> safeCall(block: suspend () -> ApiEnvelope<T>): ApiResult<T> {
    return try {
        val env = block()
        val data = env.data
        if (env.success && data != null) {
            ApiResult.Success(data, env.message, env.meta)
        } else {
            // success=true with null data is still a Failure; a missing error code falls back to
            // "ERROR".
            ApiResult.Failure(env.error?.code ?: "ERROR", env.message.ifBlank { "خطای ناشناخته رخ داد." })
        }
    } catch (ce: CancellationException) {
        // MUST rethrow: swallowing it corrupts coroutine cancellation.
        throw ce
    } catch (e: HttpException) {
        // Only envelope fields are read from the error body. An empty or non-JSON body gives null,
        // so a bare 503 becomes "HTTP_503".
        val env = runCatching {
            val body = e.response()?.errorBody()?.string().orEmpty()
            Network.json.decodeFromString(ApiEnvelope.serializer(EmptyData.serializer()), body)
        }.getOrNull()
        val code = env?.error?.code ?: "HTTP_${e.code()}"
        if (code == "SESSION_DISPLACED") {
            // Missing or malformed fields still publish a default conflict, so a displacement is
            // never dropped.
            SessionSignals.displaced.value = runCatching {
                Network.json.decodeFromJsonElement(SessionConflict.serializer(), env?.error?.fields ?: JsonNull)
            }.getOrElse { SessionConflict("یک دستگاه دیگر") }
        }
        ApiResult.Failure(code, env?.message?.takeIf { it.isNotBlank() } ?: "مشکلی پیش آمد. کمی بعد دوباره تلاش کن.", e.code())
    } catch (e: Exception) {
        ApiResult.Failure("NETWORK", "اتصال اینترنت برقرار نشد. اتصالت را بررسی کن و دوباره تلاش کن.")
    }
}
