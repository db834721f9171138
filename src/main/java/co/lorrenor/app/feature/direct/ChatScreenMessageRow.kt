/*
 * Renders one direct-message row as a full-width Row around a MessageBubble. Gestures either write
 * the pressed message into the caller's menuFor state or send a reaction through the
 * ChatViewModel. The row's side, spacing and seen state come from the message, the style State and
 * the view model. A media action starts a watch-together request whose room callback shows a toast
 * before opening the lobby.
 */
package co.lorrenor.app.feature.direct

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.data.DirectMessage

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatScreenMessageRow(
    grouped: Boolean,
    m: DirectMessage,
    vm: ChatViewModel,
    menuFor: MutableState<DirectMessage?>,
    style: State<DirectStyle>,
    onOpenMovie: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    ctx: Context,
    onPartyLobby: (String) -> Unit,
    onSubscribe: () -> Unit,
) {
    // Long press opens the message menu, unless the message was deleted.
    val onLongClick = remember(m) {
        {
            if (!m.deleted) {
                menuFor.value = m
            }
        }
    }
    // Double tap reacts with a heart, unless the message was deleted.
    val onDoubleClick = remember(m, vm) {
        {
            // Keyed on m and vm, so a different message or view model rebuilds the lambda instead
            // of reacting through a stale one.
            if (!m.deleted) {
                vm.react(m, "\u2764\ufe0f")
            }
        }
    }
    // Plain taps do nothing, but combinedClickable still takes onClick; remember keeps this one
    // instance across recompositions.
    val onClick = remember { {} }
    // A grouped row sits close to the previous one, with 2.dp top padding instead of 10.dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (grouped) 2.dp else 10.dp)
            .combinedClickable(
                onLongClick = onLongClick,
                onDoubleClick = onDoubleClick,
                onClick = onClick,
            ),
        // Own messages go to the end, others to the start; a mirrored
        // style swaps the two sides.
        horizontalArrangement = if (m.is_mine !=
            style.value
                .mirrored
        ) {
            Arrangement.End
        } else {
            Arrangement.Start
        },
        verticalAlignment = Alignment.Top,
    ) {
        // Read state is fetched from the view model on each recomposition rather than cached.
        val read = vm.isRead(m)
        // Media tags with a blank slug are ignored on open. When a watch-together room is found,
        // the note is toasted before onPartyLobby gets the code; onSubscribe runs when the view
        // model reports that a subscription is needed.
        MessageBubble(
            message = m,
            seen = read,
            continued = grouped,
            onOpenMedia = { tag -> if (tag.slug.isNotBlank()) onOpenMovie(tag.slug) },
            onReactionTap = { emoji -> vm.react(m, emoji) },
            onMention = { handle -> onOpenProfile(handle) },
            pendingMediaId = vm.partyBusyFor,
            onMediaAction = { tag ->
                vm.watchTogether(
                    tag = tag,
                    onRoom = { code, note ->
                        Toast
                            .makeText(
                                ctx,
                                note,
                                Toast.LENGTH_LONG,
                            ).show()
                        onPartyLobby(code)
                    },
                    onNeedsSubscription = onSubscribe,
                )
            },
        )
    }
}
