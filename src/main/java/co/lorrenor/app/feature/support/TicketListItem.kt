package co.lorrenor.app.feature.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.lorrenor.app.data.SupportTicket
import co.lorrenor.app.ui.SupportViewModel

class TicketListItem(
    private val items: List<SupportTicket>,
    private val vm: SupportViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be below items.size, or this throws before anything is drawn.
        val ticket = items[index]
        // Keep the same click action while the view model and ticket are unchanged.
        val onOpen = remember(vm, ticket) { OpenTicketAction(vm, ticket) }
        // TicketCard gets the same onClick instance across recompositions while vm and ticket stay
        // equal.
        TicketCard(t = ticket, onClick = onOpen)
    }
}
