package co.lorrenor.app.feature.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
