/*
 * A suspending function object that, when invoked, passes its stored id to the factory container's
 * notification repository read call.
 */
package co.lorrenor.app.ui

import co.lorrenor.app.data.NotificationRepository
import kotlinx.coroutines.CoroutineScope

private class MarkNotificationRead(
    private val factory: VMFactory,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        factory.container.notificationRepository.read(id)
    }
}
