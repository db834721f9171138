/*
 * Exposes the direct-message endpoints of LorreNorApi as suspend methods, turning Kotlin defaults
 * and booleans into the query values and request objects the API takes. It keeps no state besides
 * api, so its methods need no particular call order. All methods but typing run their call inside
 * safeCall, so callers get that wrapper's result type.
 */
package co.lorrenor.app.data

/**
 * Direct messages. Thin, stateless repo over the `dm*` endpoints.
 */
class DirectRepository(private val api: LorreNorApi) {

    /**
     * False passes null rather than 0; true passes 1.
     */
    suspend fun threads(archived: Boolean = false) =
        safeCall { api.dmThreads(if (archived) 1 else null) }

    suspend fun requests() = safeCall { api.dmRequests() }

    /**
     * All four ids are forwarded as given, and none is required here.
     */
    suspend fun messages(
        threadId: Int? = null,
        userId: Int? = null,
        afterId: Int? = null,
        beforeId: Int? = null,
    ) = safeCall { api.dmMessages(threadId, userId, afterId, beforeId) }

    suspend fun summary() = safeCall { api.dmSummary() }

    suspend fun delta(threadId: Int, afterId: Int) =
        safeCall { api.dmDelta(threadId, afterId) }

    /**
     * Either threadId or userId can address the message; body and tags default to an empty string
     * and an empty list.
     */
    suspend fun send(
        threadId: Int? = null,
        userId: Int? = null,
        body: String = "",
        replyToId: Int? = null,
        tags: List<MediaTagRef> = emptyList(),
    ) = safeCall { api.dmSend(DmSendRequest(threadId, userId, body, replyToId, tags)) }

    suspend fun start(userId: Int) = safeCall { api.dmStart(DmUserRequest(userId)) }

    suspend fun markRead(threadId: Int, upTo: Int? = null) =
        safeCall { api.dmRead(DmThreadRequest(threadId, upTo)) }

    /** Typing ping; the raw envelope is wrapped in a [Result] rather than an [ApiResult]. */
    suspend fun typing(threadId: Int) =
        runCatching { api.dmTyping(DmThreadRequest(threadId)) }

    /**
     * Each flag left null is forwarded as null, so a caller can pass just one, e.g. muted = true
     * with the other three null.
     */
    suspend fun flags(
        threadId: Int,
        pinned: Boolean? = null,
        muted: Boolean? = null,
        archived: Boolean? = null,
        unread: Boolean? = null,
    ) = safeCall {
        api.dmFlags(DmFlagsRequest(threadId, pinned, muted, archived, unread))
    }

    suspend fun acceptRequest(threadId: Int) =
        safeCall { api.dmAcceptRequest(DmThreadRequest(threadId)) }

    suspend fun declineRequest(threadId: Int) =
        safeCall { api.dmDeclineRequest(DmThreadRequest(threadId)) }

    /**
     * The scope string is "everyone" when true, otherwise "self", so the default deletes only for
     * the caller.
     */
    suspend fun deleteThread(threadId: Int, everyone: Boolean = false) =
        safeCall {
            api.dmDeleteThread(
                DmDeleteThreadRequest(threadId, if (everyone) "everyone" else "self"),
            )
        }

    suspend fun editMessage(messageId: Int, body: String) =
        safeCall { api.dmEditMessage(DmEditRequest(messageId, body)) }

    /**
     * Same scope mapping as deleteThread, but everyone has no default here, so the caller must
     * choose.
     */
    suspend fun deleteMessage(messageId: Int, everyone: Boolean) =
        safeCall {
            api.dmDeleteMessage(
                DmDeleteRequest(messageId, if (everyone) "everyone" else "self"),
            )
        }

    suspend fun react(messageId: Int, emoji: String) =
        safeCall { api.dmReact(DmReactRequest(messageId, emoji)) }

    /** Report a user. */
    suspend fun reportUser(
        userId: Int,
        reason: String,
        description: String = "",
        context: String = "",
    ) = safeCall {
        api.reportUser(UserReportRequest(userId, reason, description, context))
    }

    /**
     * Reports one message by id, whereas reportUser targets a user.
     */
    suspend fun report(messageId: Int, reason: String, description: String = "") =
        safeCall { api.dmReport(DmReportRequest(messageId, reason, description)) }
}
