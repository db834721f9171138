package co.lorrenor.app.data

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The app's JSON settings and its Retrofit/OkHttp wiring. Models give every field a default, so
 * unknown keys are skipped and nulls or bad values fall back to the defaults.
 */
object Network {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // Retrofit needs a base; FailoverInterceptor puts each call on the resolver's current base.
    private const val UNSET_BASE = "http://unset.invalid/"

    /** Calls on the resolver's bases, without the session. */
    fun baseClient(resolver: DomainResolver): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(FailoverInterceptor(resolver))
        .build()

    /** [baseClient] plus the session: bearer and device headers, renewal on a 401. */
    fun client(resolver: DomainResolver, tokens: SessionTokens): OkHttpClient {
        val base = baseClient(resolver)
        val refreshApi = retrofit(resolver, base).create(RefreshApi::class.java)
        val session = SessionAuth(tokens, refreshApi)
        return base.newBuilder()
            .addInterceptor(session)
            .authenticator(session)
            .build()
    }

    fun retrofit(resolver: DomainResolver, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(resolver.currentBase().ifBlank { UNSET_BASE })
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    fun api(resolver: DomainResolver, client: OkHttpClient): LorreNorApi =
        retrofit(resolver, client).create(LorreNorApi::class.java)
}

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
