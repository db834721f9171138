/*
 * Chooses how far ahead the player buffers by watching player events and passing counts and
 * timings to BufferRules.decide. attach must run first, because it registers the listener and sets
 * the player used by the stall and bandwidth checks. Seeks and stalls are stored as timestamps and
 * trimmed to 20 s and 3 min windows, and play time since the last seek is added up across pauses.
 * forwardUs caches its answer for 2 s; a seek or a counted stall resets that timer.
 */
package co.lorrenor.app.feature.player

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import kotlin.collections.ArrayDeque

class BufferBrain(private val context: Context) : Player.Listener {

    /**
     * Cached forward target in microseconds, 24 s until the first decision replaces it.
     */
    @Volatile private var forwardUs = 24_000_000L
    /**
     * Setting this to zero makes the next forwardUs call recompute.
     */
    private var lastDecisionAt = 0L

    private val seeks = ArrayDeque<Long>()
    private val stalls = ArrayDeque<Long>()
    /**
     * Play time banked from finished playing stretches since the last seek; playingSince holds the
     * start of the current stretch, or 0 when not playing.
     */
    private var playedMs = 0L
    private var playingSince = 0L

    private var player: Player? = null

    fun attach(p: Player) {
        player = p
        p.addListener(this)
    }

    fun forwardUs(): Long {
        val now = SystemClock.elapsedRealtime()
        // After a decision at 10 000 ms, a call at 11 500 returns the cache and a call at 12 000
        // recomputes; forwardS 30 becomes 30 000 000 µs.
        if (now - lastDecisionAt >= 2_000) {
            lastDecisionAt = now
            forwardUs = decision().forwardS * 1_000_000L
        }
        return forwardUs
    }

    fun decision(): BufferRules.Decision {
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            while (seeks.isNotEmpty() && now - seeks.first() > 20_000) seeks.removeFirst()
            while (stalls.isNotEmpty() && now - stalls.first() > 180_000) stalls.removeFirst()
        }
        // For example, 5 000 ms banked plus 3 000 ms of the current stretch gives 8.0 s.
        val runMs = playedMs + if (playingSince > 0) now - playingSince else 0L
        return BufferRules.decide(
            BufferRules.Input(
                playedSinceSeekS = runMs / 1000.0,
                seeksRecent = seeks.size,
                stallsRecent = stalls.size,
                bandwidthRatio = bandwidthRatio(),
                saveData = dataSaverOn(),
                metered = metered(),
            )
        )
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return
        synchronized(this) { seeks.addLast(SystemClock.elapsedRealtime()) }
        playedMs = 0L
        // Restart the clock so the rules fall back to settle; if the player is still playing, a
        // new stretch starts now.
        playingSince = if (player?.isPlaying == true) SystemClock.elapsedRealtime() else 0L
        lastDecisionAt = 0L
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (isPlaying) {
            playingSince = now
        } else if (playingSince > 0) {
            playedMs += now - playingSince
            playingSince = 0L
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        val p = player ?: return
        // Buffering while playback is wanted counts as a stall.
        if (state == Player.STATE_BUFFERING && p.playWhenReady) {
            val now = SystemClock.elapsedRealtime()
            val runMs = playedMs + if (playingSince > 0) now - playingSince else 0L
            // Only count stalls after more than 3 s of playback since the last seek.
            if (runMs > 3_000) {
                synchronized(this) { stalls.addLast(SystemClock.elapsedRealtime()) }
                lastDecisionAt = 0L
            }
        }
    }

    /**
     * Estimated network bitrate divided by the current video bitrate, so 6 Mbps over 4 Mbps gives
     * 1.5; 0 means unknown or failed.
     */
    private fun bandwidthRatio(): Double = runCatching {
        val exo = player as? ExoPlayer ?: return@runCatching 0.0
        val brate = exo.videoFormat?.bitrate ?: 0
        val recent = DefaultBandwidthMeter.getSingletonInstance(context).bitrateEstimate
        if (brate > 0 && recent > 0) recent.toDouble() / brate else 0.0
    }.getOrDefault(0.0)

    private fun metered(): Boolean = runCatching {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .isActiveNetworkMetered
    }.getOrDefault(false)

    private fun dataSaverOn(): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }.getOrDefault(false)
}
