/*
 * Runs the player screen's stream session. prepare opens a session, publishes a Ready state with
 * the manifest URL and tokens, and starts a heartbeat loop that reports the player position under
 * the current playback key. Switching episode or version ends the old key on the app scope with
 * the last position, clears the key, shows Loading and calls prepare again. ensureSession runs
 * under a mutex and either probes the session or reopens it. Reopening for the same asset swaps
 * only the key, so playback continues; a changed asset restarts prepare. playbackKey, prepared and
 * preparedVersion are shared by all these paths.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.player.SessionKeeper
import co.lorrenor.app.feature.player.isSessionGone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 播放页状态机：准备 session → 出流 → 心跳。切集 = 结束旧 session + 给新集
 * prepare；换版本 = 换 version 重新 prepare。会话失效由 [ensureSession] 续开。
 */
class PlayerViewModel(private val container: AppContainer) : ViewModel(), SessionKeeper {

    var state: PlayerUiState by mutableStateOf(PlayerUiState.Loading)
        private set

    /**
     * A blank key means no live session: the heartbeat then skips its call, and the stop and
     * switch paths skip ending it.
     */
    @Volatile private var playbackKey: String = ""
    var preparedVersion: String = ""; private set

    /** 换版本时暂存的播放位置（秒），下一次 prepare 用它代替 resume_seconds。 */
    private var resumeOverride: Int? = null

    /** 播放器实时进度（秒），结束 session 时随之上报 */
    var positionProvider: () -> Double = { 0.0 }

    /** 心跳发现会话失效时是否自动续开 */
    var autoRenew = false

    /**
     * Only one heartbeat runs at a time, because startHeartbeat cancels this job before launching
     * a new one.
     */
    private var hbJob: Job? = null
    // 串行化续开，避免并发续开互相结束对方的新 session。
    private val renewing = Mutex()

    /** 最近一次 prepare 的 (slug, season, episode)，换版本/续开时复用。 */
    private var prepared: Triple<String, Int, Int>? = null

    fun currentKey(): String = playbackKey

    fun currentToken(): String = container.tokenStore.accessToken.orEmpty()

    /** 准备/换版本/切集：开 session → state=Ready → 起心跳。 */

    fun prepare(
        slug: String,
        season: Int = 0,
        episode: Int = 0,
        version: String = preparedVersion,
    ) = viewModelScope.launch {
        // This is stored before the login check, so switchVersion and renewSession can reuse these
        // values even if this prepare fails.
        prepared = Triple(slug, season, episode)
        preparedVersion = version
        if (!container.authRepository.isLoggedIn()) {
            state = PlayerUiState.NeedLogin; return@launch
        }
        when (val r = container.streamRepository.session(slug, season, episode, version)) {
            is ApiResult.Success -> {
                val s = r.data
                playbackKey = s.playback_key
                val base = container.appRepository.currentApiBase().trimEnd('/')
                state = PlayerUiState.Ready(
                    manifestUrl = base + s.manifest_path,
                    authToken = container.tokenStore.accessToken.orEmpty(),
                    deviceUuid = container.tokenStore.deviceUuid,
                    apiBase = base,
                    assetId = s.asset_id,
                    playbackKey = s.playback_key,
                    variants = s.variants,
                    textTracks = s.text_tracks,
                    introEndSeconds = s.intro_end_seconds,
                    resumeSeconds = resumeOverride?.also { resumeOverride = null }
                        ?: s.resume_seconds,
                    durationSeconds = s.duration_seconds,
                    version = s.version,
                )
                startHeartbeat(s.heartbeat_interval_seconds)
            }
            is ApiResult.Failure -> state = when {
                // The subscription code is tested before the HTTP status, so a 401 that carries
                // this code still shows the subscription screen.
                r.code == "SUBSCRIPTION_REQUIRED" -> PlayerUiState.NeedSubscription(r.message)
                r.httpStatus == 401 -> PlayerUiState.NeedLogin
                else -> PlayerUiState.Error(r.message)
            }
        }
    }

    private fun startHeartbeat(intervalSec: Int) {
        hbJob?.cancel()
        hbJob = viewModelScope.launch {
            // The interval has a floor of 10 seconds: a server value of 5 gives 10000 ms, and 30
            // gives 30000 ms.
            val ms = intervalSec.coerceAtLeast(10) * 1000L
            while (isActive) {
                delay(ms)
                // While a switch has cleared the key, the loop keeps sleeping without calling the
                // server.
                if (playbackKey.isNotBlank()) {
                    val hb = container.streamRepository.heartbeat(playbackKey, positionProvider())
                    // 仅 autoRenew 时在心跳里发现会话失效即续开；否则由 ensureSession 按需续开。
                    // 续开会重启心跳，故放在 viewModelScope 而非心跳协程内。
                    if (autoRenew && hb is ApiResult.Failure && isSessionGone(hb)) {
                        viewModelScope.launch { ensureSession(renew = true) }
                    }
                }
            }
        }
    }

    /** 确保会话可用：[renew]=true 直接续开；否则先心跳探活，会话已失效才续开。
     *  非 Ready 状态或续开失败返回 false。[renewing] 互斥，避免重复续开。 */
    override suspend fun ensureSession(renew: Boolean): Boolean = renewing.withLock {
        // Outside the Ready state it returns false without any network call.
        val r = state as? PlayerUiState.Ready ?: return@withLock false
        if (renew || playbackKey.isBlank()) return@withLock renewSession(r)
        val hb = container.streamRepository.heartbeat(playbackKey, positionProvider())
        // Only a failure that isSessionGone accepts leads to a reopen. Any other failure returns
        // false and leaves the key unchanged.
        if (hb is ApiResult.Success) true
        else if (hb is ApiResult.Failure && !isSessionGone(hb)) false
        else renewSession(r)
    }

    /** 续开 session（调用方持有 [renewing] 锁）。续上返回 true；
     *  资产变更则停旧并重新 prepare，返回 false。 */
    private suspend fun renewSession(r: PlayerUiState.Ready): Boolean {
        // Without an earlier prepare there is nothing to reopen.
        val (slug, se, ep) = prepared ?: return false
        return when (val s = container.streamRepository.session(slug, se, ep, preparedVersion)) {
            is ApiResult.Success -> {
                if (s.data.asset_id != r.assetId) {
                    // prepare launches a coroutine and does not wait for it, so this returns false
                    // right away while the state is Loading.
                    stopSession(); state = PlayerUiState.Loading; prepare(slug, se, ep); false
                } else {
                    val old = playbackKey
                    playbackKey = s.data.playback_key // 原地续开：state 不变 → 流不中断
                    // The replaced key is ended on the app scope, so the call is not tied to
                    // viewModelScope. The position read is wrapped in runCatching so a throwing
                    // provider reports 0.0.
                    if (old.isNotBlank() && old != playbackKey) {
                        val pos = runCatching { positionProvider() }.getOrDefault(0.0)
                        container.appScope.launch {
                            container.streamRepository.end(old, pos)
                        }
                    }
                    // The heartbeat restarts with the new session's interval and cancels the old
                    // loop.
                    startHeartbeat(s.data.heartbeat_interval_seconds)
                    true
                }
            }
            is ApiResult.Failure -> {
                // Other failures leave the state Ready and the old key in place.
                when {
                    s.code == "SUBSCRIPTION_REQUIRED" -> state = PlayerUiState.NeedSubscription(s.message)
                    s.httpStatus == 401 -> state = PlayerUiState.NeedLogin
                }
                false
            }
        }
    }

    fun switchEpisode(slug: String, season: Int, episode: Int, version: String = preparedVersion) {
        val oldKey = playbackKey
        // The position is read before the state changes, so the old session ends at the point the
        // user left.
        val pos = runCatching { positionProvider() }.getOrDefault(0.0)
        if (oldKey.isNotBlank()) {
            container.appScope.launch {
                container.streamRepository.end(oldKey, pos)
            }
        }
        hbJob?.cancel()
        // The key is cleared before Loading so the heartbeat and stopSession do not touch the
        // ended session.
        playbackKey = ""
        state = PlayerUiState.Loading
        prepare(slug, season, episode, version)
    }

    /** 换版本：结束旧 session 并以新版本重新 prepare，从当前位置接续。 */
    fun switchVersion(version: String) {
        // With no earlier prepare, a version switch does nothing.
        val (slug, se, ep) = prepared ?: return
        val oldKey = playbackKey
        val pos = runCatching { positionProvider() }.getOrDefault(0.0)
        // 暂存位置让下次 prepare 接续（>3s 才算有意义的位置）
        val posInt = pos.toInt()
        // For example, 125.7 seconds becomes 125 and is kept. 3.9 truncates to 3, gives null, and
        // the server's resume point is used instead.
        resumeOverride = if (posInt > 3) posInt else null
        if (oldKey.isNotBlank()) {
            container.appScope.launch {
                container.streamRepository.end(oldKey, pos)
            }
        }
        hbJob?.cancel()
        playbackKey = ""
        state = PlayerUiState.Loading
        prepare(slug, se, ep, version)
    }

    /** 停心跳并结束当前 session（上报当前位置）。 */
    fun stopSession() {
        hbJob?.cancel()
        val k = playbackKey
        // The key is cleared before ending, so a repeat call finds it blank and does not end it
        // twice.
        playbackKey = ""
        if (k.isNotBlank()) {
            val pos = runCatching { positionProvider() }.getOrDefault(0.0)
            container.appScope.launch {
                container.streamRepository.end(k, pos)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled when the ViewModel is cleared, so stopSession's end call
        // runs on the app scope.
        stopSession()
    }
}
