/*
 * Invoking it calls onOpen with the thread's id, its user's id and username.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.DirectThread

internal class OpenThread(private val onOpen: (Int, Int, String) -> Unit, private val thread: DirectThread) : () -> Unit {
    override fun invoke() = onOpen(thread.thread_id, thread.user.id, thread.user.username)
}
