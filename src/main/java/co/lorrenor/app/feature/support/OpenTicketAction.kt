package co.lorrenor.app.feature.support

import co.lorrenor.app.data.SupportTicket
import co.lorrenor.app.ui.SupportViewModel

/**
 * Opens the thread of the ticket captured at construction, even if the list later changes.
 */
internal class OpenTicketAction(
    private val vm: SupportViewModel,
    private val ticket: SupportTicket,
) : Function0<Unit> {
    override fun invoke() {
        vm.openThread(ticket.id)
    }
}
