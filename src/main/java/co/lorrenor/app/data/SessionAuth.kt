package co.lorrenor.app.data

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Attaches the session to API calls and renews it on a 401.
 *
 * Every call gets `X-Device-Uuid` and, while signed in, `Authorization: Bearer <access>` (a call
 * that names its own Authorization, like logout, keeps it). A 401 runs [renewSession] once for the
 * token the call carried and retries with the new one; `Refused` expires that session (signed
 * out), `Unavailable` keeps it and hands the 401 to the caller.
 */
class SessionAuth(
    private val tokens: SessionTokens,
    private val refreshApi: RefreshApi,
) : Interceptor, Authenticator {

    private val lock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        tokens.deviceUuid.takeIf(String::isNotBlank)?.let { builder.header(DEVICE, it) }
        val access = tokens.current()?.access
        if (chain.request().header(AUTH) == null && !access.isNullOrBlank()) {
            builder.header(AUTH, "Bearer $access")
        }
        return chain.proceed(builder.build())
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // One renewal per call: a retried call that meets 401 again goes to the caller.
        if (response.priorResponse != null) return null
        val from = response.request.header(AUTH)?.removePrefix("Bearer ")?.trim()
        if (from.isNullOrBlank()) return null
        val access = synchronized(lock) {
            val session = tokens.current() ?: return null
            if (session.access != from) {
                // Another call already renewed (or this token is no longer ours): retry with it.
                session.access
            } else {
                when (val renewal = renewSession(refreshApi, session.refresh, tokens.deviceUuid)) {
                    is Renewal.Renewed -> {
                        tokens.rotate(from, renewal.access, renewal.refresh)
                        tokens.current()?.access ?: return null
                    }
                    Renewal.Refused -> {
                        if (tokens.expire(from)) SessionSignals.expired.value++
                        return null
                    }
                    Renewal.Unavailable -> return null
                }
            }
        }
        return response.request.newBuilder().header(AUTH, "Bearer $access").build()
    }

    private companion object {
        const val AUTH = "Authorization"
        const val DEVICE = "X-Device-Uuid"
    }
}
