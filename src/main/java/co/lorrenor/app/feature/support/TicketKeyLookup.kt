package co.lorrenor.app.feature.support

import co.lorrenor.app.data.SupportTicket

class TicketKeyLookup(
    private val key: (SupportTicket) -> Any,
    private val items: List<SupportTicket>,
) : Function1<Int, Any> {
    /**
     * Maps a list position to its ticket's key; an index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
