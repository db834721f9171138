package co.lorrenor.app.feature.support

import co.lorrenor.app.data.SupportTicket

class TicketContentTypeLookup(
    private val contentType: (SupportTicket) -> Any?,
    private val items: List<SupportTicket>,
) : Function1<Int, Any?> {
    /**
     * Same position lookup as the key, but the result may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
