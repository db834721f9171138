package co.lorrenor.app.feature.player

import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.ui.PlayerUiState
import co.lorrenor.app.ui.PlayerViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Brings the stream back after playback errors. Keeping the session alive is the
 * [SessionKeeper]'s job; this decides when to re-prepare and how long to wait.
 */
class PlaybackRecovery(
    private val keeper: SessionKeeper,
    private val scope: CoroutineScope,
    private val backoffMs: (Int) -> Long = { it * 1_500L },
) {

    var attempts = 0
        private set

    /** True while the screen is not on this player. */
    var away = false
        private set

    /** An error arrived while away; it is handled on return. */
    private var failedAway = false

    /**
     * Leaving the screen. Stop buffering into the void.
     */
    fun onLeave(player: RecoverablePlayer) {
        away = true
        if (player.playWhenReady) {
            player.pause()
        }
    }

    /**
     * Back on screen. Make sure the session is alive before anything needs it.
     * If the source broke while away, re-open it now, since the error was not
     * retried at the time.
     */
    fun onReturn(player: RecoverablePlayer) {
        // Only acts after onLeave, so a second return call does nothing.
        if (!away) return
        away = false
        // Also catches a player that still holds an error even though no onError arrived while
        // away.
        val needsBind = failedAway || player.failed
        failedAway = false
        scope.launch {
            keeper.ensureSession(renew = false)
            if (needsBind) player.prepare()
        }
    }

    /** Playback progressed - the link is healthy again, so the budget resets. */
    fun onReady() {
        attempts = 0
    }

    /**
     * The source broke. Either renew the session or back off, then re-open in
     * place. The default back-off grows linearly with the attempt number.
     *
     * @return true when a retry was scheduled.
     */
    fun onError(player: RecoverablePlayer, sessionGone: Boolean): Boolean {
        if (away) {
            // Nothing to gain from a retry into a hidden Surface; bind again on return.
            failedAway = true
            // The attempt counter is left alone, so errors while hidden never use up the retry
            // budget.
            return true
        }
        // After three failed attempts only onReady or retryByHand make this pass again.
        if (attempts >= MAX_ATTEMPTS) return false
        attempts++
        val next = attempts
        scope.launch {
            if (sessionGone) {
                // A gone session is renewed at once with no back-off delay.
                keeper.ensureSession(renew = true)
            } else {
                delay(backoffMs(next))
            }
            player.prepare()
        }
        return true
    }

    /**
     * A retry the user asked for. Clears the attempt budget and starts playback.
     */
    fun retryByHand(player: RecoverablePlayer) {
        attempts = 0
        scope.launch {
            keeper.ensureSession(renew = false)
            player.prepare()
            player.play()
        }
    }

    private companion object {
        // Automatic recovery gives up after this many attempts and hands the
        // screen back.
        const val MAX_ATTEMPTS = 3
    }

}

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
