/*
 * Sends a new direct message or saves an inline edit, then updates the chat view model from the
 * repository result. For a new message, the reply target is taken and cleared before the network
 * call, and the thread id is used when known, else the peer id. On success the server's thread id
 * and message are adopted and the view jumps to the bottom. On failure a toast is shown, and for a
 * new message the body goes back into the draft. The sending flag is reset after either branch.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.DirectMessage
import co.lorrenor.app.data.MediaTagRef

/** Send (or save inline edit) for the current composer state. */
private suspend fun sendMessage(viewModel: ChatViewModel, edit: DirectMessage?, body: String, tags: List<MediaTagRef>) {
    if (edit == null) {
        val reply = viewModel.replyTo
        // On failure only the draft is restored, so the reply target stays cleared.
        viewModel.replyTo = null
        val result = viewModel.container.directRepository.send(
            threadId = viewModel.threadId.takeIf { it > 0 },
            peerId = if (viewModel.peerId > 0 && viewModel.threadId <= 0) viewModel.peerId else null,
            body = body, replyToId = reply?.id, mediaTags = tags,
        )
        when (result) {
            is ApiResult.Success -> {
                val response = result.data
                // The first message to a peer creates the thread, so later sends address it by id.
                if (response.thread_id > 0) viewModel.threadId = response.thread_id
                val message = response.message
                // Skips the append when a message with this id is already listed, so no duplicate
                // row appears.
                if (viewModel.messages.none { it.id == message.id }) {
                    viewModel.messages = viewModel.messages + message
                }
                if (response.peer_state == "pending") viewModel.state = "sent_request" else viewModel.state = viewModel.state
                viewModel.atBottom = true
                viewModel.unseenBelow = 0
            }
            is ApiResult.Failure -> { viewModel.toast = result.message; viewModel.draft = body }
        }
    } else {
        viewModel.editing = null
        // The local copy is updated only after the server accepts the edit.
        when (val result = viewModel.container.directRepository.editMessage(edit.id, body)) {
            is ApiResult.Success -> viewModel.messages = viewModel.messages.map { if (it.id == edit.id) it.copy(body = body, edited = true) else it }
            is ApiResult.Failure -> viewModel.toast = result.message
        }
    }
    viewModel.sending = false
}
