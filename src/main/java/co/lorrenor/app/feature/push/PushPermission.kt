package co.lorrenor.app.feature.push

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Asks for the notification permission in context rather than cold at launch.
 *
 * Callers use [askInContext], which emits on [requests] only while [mayAsk] allows it:
 * never once notifications are enabled, and not after the ask budget ([PushStore.asks]) is used up.
 */
object PushPermission {
    /** Emits when a permission ask is wanted. Buffered + non-blocking so callers can fire it
     *  without a coroutine. */
    val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun granted(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** Whether we should ask right now: Android 13+, notifications not yet enabled, and fewer
     *  than two asks so far. */
    fun mayAsk(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 && !granted(ctx) && PushStore(ctx).asks < 2

    /** Ask in context if it's still appropriate (see [mayAsk]). */
    fun askInContext(ctx: Context) {
        // tryEmit never suspends. With no collector the ask is simply lost; with one, a second ask
        // while one is still buffered is dropped.
        if (mayAsk(ctx)) requests.tryEmit(Unit)
    }
}
