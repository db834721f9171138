/*
 * Turns plain arguments into request objects for the support-ticket and content-request calls on
 * the injected API, and runs each call through safeCall so that it returns an ApiResult. The
 * methods share no state beyond the API client, so they can be called in any order.
 */
package co.lorrenor.app.data

/**
 * Support tickets and content requests. Every call goes through [safeCall].
 */
class SupportRepository(private val api: LorreNorApi) {

    suspend fun tickets(): ApiResult<TicketsData> = safeCall { api.supportTickets() }

    suspend fun createTicket(subject: String, message: String): ApiResult<EmptyData> =
        safeCall { api.createSupportTicket(CreateTicketRequest(subject, message)) }

    suspend fun ticket(id: Int): ApiResult<TicketDetailData> = safeCall { api.supportTicket(id) }

    /**
     * The ticket id is wrapped with the message in TicketReplyRequest, whereas ticket passes the
     * id to the API as a bare Int.
     */
    suspend fun reply(ticketId: Int, message: String): ApiResult<EmptyData> =
        safeCall { api.supportTicketReply(TicketReplyRequest(ticketId, message)) }

    suspend fun closeTicket(ticketId: Int): ApiResult<EmptyData> =
        safeCall { api.supportTicketClose(TicketIdRequest(ticketId)) }

    suspend fun requests(): ApiResult<RequestsData> = safeCall { api.contentRequests() }

    suspend fun createRequest(title: String, notes: String): ApiResult<EmptyData> =
        safeCall { api.createContentRequest(CreateContentRequest(title, notes)) }

    /**
     * Only the request id is sent, wrapped in RequestAckRequest.
     */
    suspend fun ackRequest(requestId: Int): ApiResult<EmptyData> =
        safeCall { api.ackContentRequest(RequestAckRequest(requestId)) }
}
