package co.lorrenor.app.ui

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.window.SplashScreenView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hands the system launch splash's icon position off to the app's own mark.
 *
 * [android.window.SplashScreen.setOnExitAnimationListener] (API 31+) delivers
 * the icon's on-screen rect; the splash view is kept until [release] is
 * called, with a failsafe that removes it if that call never comes.
 * No-op below API 31.
 */
class SplashHandoff(private val afterRemoval: () -> Unit = {}) {

    /** Where the splash icon sat, once the hand-off has arrived. */
    internal var mark by mutableStateOf<MarkPlace?>(null)
        private set

    /** True between registering for the hand-off and its arrival. */
    var awaiting by mutableStateOf(false)
        private set

    private var removeSplash: (() -> Unit)? = null

    /** Register for the system splash's hand-off. */
    fun attach(activity: Activity) {
        // Activity.splashScreen only exists from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Set before registering, so awaiting is already true while the listener waits.
        expect()
        activity.splashScreen.setOnExitAnimationListener { splashView ->
            handOver(splashView)
        }
    }

    private fun handOver(splashView: SplashScreenView) {
        val iconView = splashView.iconView
            ?.takeIf { it.width > 0 && it.height > 0 }
        val place = iconView?.let { icon ->
            val location = IntArray(2)
            icon.getLocationInWindow(location)
            // Centre of the icon view, radius as a fixed share of its height.
            MarkPlace(
                location[0] + icon.width / 2f,
                location[1] + icon.height / 2f,
                icon.height * MARK_SHARE_OF_ICON_VIEW,
            )
        }
        handedOver(place) { splashView.remove() }
    }

    /** Armed when the exit branch commits to the hand-off. */
    internal fun expect() {
        awaiting = true
    }

    /**
     * The hand-off arrives: the splash is not removed yet — removal waits for
     * [release]. A failsafe releases it after [FAILSAFE_MS].
     */
    internal fun handedOver(place: MarkPlace?, remove: () -> Unit) {
        mark = place
        // afterRemoval runs only after remove() returns; if remove() throws, it is skipped.
        removeSplash = {
            remove()
            afterRemoval()
        }
        awaiting = false
        // Posted on every hand-off; if release() already ran, this call finds nothing to remove.
        Handler(Looper.getMainLooper()).postDelayed(
            { release() },
            FAILSAFE_MS,
        )
    }

    /** Release the system splash (also used by the failsafe). Idempotent. */
    fun release() {
        val remove = removeSplash ?: return
        // Cleared before invoking, so repeated or failsafe calls never remove twice.
        removeSplash = null
        // Exceptions from removal or afterRemoval are swallowed here.
        runCatching { remove() }
    }

    private companion object {
        /** Mark radius as a fraction of the splash icon view's height. */
        const val MARK_SHARE_OF_ICON_VIEW = 0.5416667f

        /** Delay before the failsafe removes the system splash. */
        const val FAILSAFE_MS = 700L
    }
}
