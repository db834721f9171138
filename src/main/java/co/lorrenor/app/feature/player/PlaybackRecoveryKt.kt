@file:JvmName("PlaybackRecoveryKt")

package co.lorrenor.app.feature.player

import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import co.lorrenor.app.data.ApiResult
import java.util.Locale
import co.lorrenor.app.ui.PlayerUiState
import co.lorrenor.app.ui.PlayerViewModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** HTTP statuses that mean the playback session is gone. */
private val SESSION_GONE_HTTP = setOf(401, 403, 404, 409, 410)

/** API error codes that mean the stored playback session is gone. */
private val SESSION_GONE_CODES = setOf(
    "SESSION_EXPIRED",
    "SESSION_NOT_FOUND",
    "NO_ACTIVE_SESSION",
    "INVALID_PLAYBACK_KEY",
)

/** Live view of a [Player] for [PlaybackRecovery]. */
internal fun Player.recoverable(): RecoverablePlayer = object : RecoverablePlayer {
    // The labelled receiver is required; without it these members would call themselves and
    // recurse forever.
    override val playWhenReady: Boolean get() = this@recoverable.playWhenReady
    override val failed: Boolean get() = playerError != null
    override fun pause() = this@recoverable.pause()
    override fun prepare() = this@recoverable.prepare()
    override fun play() = this@recoverable.play()
}

/**
 * Walks up to eight levels of the cause chain for an HTTP response status that
 * means the playback session is gone. Anything else returns false and the
 * retry simply tries again.
 */
internal fun isSessionGone(error: Throwable): Boolean {
    var e: Throwable? = error
    // Bounded so a cyclic cause chain cannot loop forever. Once the chain ends, the remaining
    // passes see null and do nothing.
    repeat(8) {
        val current = e
        if (current is HttpDataSource.InvalidResponseCodeException && current.responseCode in SESSION_GONE_HTTP) {
            return true
        }
        e = current?.cause
    }
    return false
}

/** [isSessionGone] for an API failure. */
internal fun isSessionGone(result: ApiResult.Failure): Boolean {
    // Locale.ROOT keeps case folding independent of the device language.
    val code = result.code.uppercase(Locale.ROOT)
    // Displacement is not expiry, so it never counts as a gone session.
    if (code == "SESSION_DISPLACED") return false
    // Only 404, 409 and 410 count here. A 401 or 403 API response counts only when its code is
    // listed.
    return code in SESSION_GONE_CODES ||
        result.httpStatus == 404 || result.httpStatus == 409 || result.httpStatus == 410
}

/**
 * Adds the stored auth headers to an outgoing request for the API host, and
 * refreshes the playback key on stream URLs that already carry one. Requests to
 * any other host are returned unchanged, so the credentials stay with the API host.
 */
internal fun withSession(
    req: Request,
    apiHost: String,
    token: String,
    playbackKey: String,
    deviceUuid: String,
): Request {
    // Only an exact host match gets credentials, ignoring case. Subdomains do not match.
    if (!req.url.host.equals(apiHost, ignoreCase = true)) return req
    val builder = req.newBuilder()
    // With a blank token neither header is sent, including the device UUID.
    if (token.isNotBlank()) {
        builder.header("Authorization", "Bearer $token").header("X-Device-Uuid", deviceUuid)
    }
    // Only replaces a key already present. A stream URL without one is never given one.
    if (playbackKey.isNotBlank() &&
        req.url.queryParameter("playback_key") != null &&
        req.url.encodedPath.contains("/api/v1/stream/")
    ) {
        builder.url(req.url.newBuilder().setQueryParameter("playback_key", playbackKey).build())
    }
    return builder.build()
}

/** The HTTP client of [ready]'s player: every request goes through [withSession] for its API host. */
internal fun sessionHttp(ready: PlayerUiState.Ready, model: PlayerViewModel): OkHttpClient {
    val apiHost = ready.apiBase.toHttpUrlOrNull()?.host.orEmpty()
    return OkHttpClient.Builder()
        .addInterceptor { chain -> chain.proceed(withSession(chain.request(), apiHost, ready.authToken, model.currentKey(), ready.deviceUuid)) }
        .build()
}
