/*
 * Renders one chat row by taking the message at i from items and comparing it with rows[i + 1] by
 * dayKey and is_mine, which decides bubble grouping and whether a day separator follows.
 */
package co.lorrenor.app.feature.direct

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle
import co.lorrenor.app.data.DirectMessage

/** A message bubble wrapped in [SwipeToReply], followed by a day separator when the next row in
 *  [rows] is missing or falls on another day. [i] is the item index. */
@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<DirectMessage>,
    i: Int,
    rows: List<DirectMessage>,
    vm: ChatViewModel,
    menuFor: MutableState<Int?>,
    style: State<TextStyle>,
    onOpenMovie: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
    ctx: Context,
    onPartyLobby: (Int) -> Unit,
    onSubscribe: () -> Unit,
) {
    // The message comes from items while its neighbour comes from rows, so i must be valid in
    // items.
    val m = items[i]
    // A missing next row counts as a day change, so i = rows.size - 1 always gets a separator.
    val showDate = rows.getOrNull(i + 1)?.let { dayKey(it.created_at) != dayKey(m.created_at) } ?: true
    // Grouped only when the next row has the same sender and the same day; a missing next row
    // gives false.
    val sameGroup = rows.getOrNull(i + 1)?.let { it.is_mine == m.is_mine && dayKey(it.created_at) == dayKey(m.created_at) } ?: false
    SwipeToReply(onReply = { vm.startReply(m) }) {
        ReplyBubbleContent(
            vm = vm,
            m = m,
            sameGroup = sameGroup,
            menuFor = menuFor,
            boldHeaderStyle = style,
            openMovie = onOpenMovie,
            openPerson = onOpenProfile,
            context = ctx,
            onOpenParty = onPartyLobby,
            onSubscribeClick = onSubscribe,
        )
    }
    if (showDate) {
        DaySeparator(dayLabel(m.created_at))
    }
}
