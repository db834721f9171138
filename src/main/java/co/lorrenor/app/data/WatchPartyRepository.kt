/*
 * Wraps each watch-party endpoint of LorreNorApi in one suspend method that builds the request
 * object from its arguments and forwards it. Room reads, joins, chat and lookups go through
 * safeCall, and the remaining commands go through runCatching. The class holds no state of its
 * own: the device UUID is read from TokenStore only when a room is created.
 */
package co.lorrenor.app.data

/**
 * Postari (Rooms). Create/join -> room code; messages and sync are fetched
 * with `afterId`. Calls that return `Result` (sync, leave, host actions) use
 * `runCatching`, so a failed request never throws to the caller.
 */
class WatchPartyRepository(private val api: LorreNorApi, private val tokens: TokenStore) {

    suspend fun create(slug: String, season: Int = 0, episode: Int = 0, version: String = "") =
        safeCall {
            // Season and episode of 0 or less become null, so create(slug) sends neither. For
            // example, season 0 and episode 3 sends only episode 3. Any version other than
            // "dubbed", including the default, is sent as null.
            api.wpCreate(
                WpCreateRequest(
                    slug, season.takeIf { it > 0 }, episode.takeIf { it > 0 }, device_uuid = tokens.deviceUuid,
                    version = version.takeIf { it == "dubbed" },
                )
            )
        }

    suspend fun joinByCode(code: String) = safeCall {
        // Fills only the code field of WpJoinRequest. joinRoom uses the same request and endpoint
        // with room_id instead.
        api.wpJoin(WpJoinRequest(code = code))
    }

    /** Pievienoties istabai pēc ID. */
    suspend fun joinRoom(roomId: Int) = safeCall {
        api.wpJoin(WpJoinRequest(room_id = roomId))
    }

    suspend fun leave(roomId: Int, mode: String? = null) = runCatching {
        api.wpLeave(WpLeaveRequest(roomId, mode))
    }

    /** Anulēt istabu. */
    suspend fun cancel(roomId: Int) = runCatching {
        api.wpCancel(RoomIdRequest(roomId))
    }

    /**
     * Looks the room up by code instead of roomId. afterId is forwarded unchanged and defaults to
     * 0, like room().
     */
    suspend fun roomByCode(code: String, afterId: Int = 0) = safeCall {
        api.wpRoom(code = code, afterId = afterId)
    }

    suspend fun room(roomId: Int, afterId: Int = 0) = safeCall { api.wpRoom(roomId = roomId, afterId = afterId) }

    suspend fun start(roomId: Int) = safeCall { api.wpStart(RoomIdRequest(roomId)) }

    /**
     * A call with only position and status reports rate 1.0 and buffering false.
     */
    suspend fun sync(roomId: Int, position: Double, status: String, rate: Double = 1.0, buffering: Boolean = false) =
        runCatching { api.wpSync(WpSyncRequest(roomId, position, status, rate, buffering)) }

    /**
     * Every kind of message goes through this one endpoint. Only the kind string differs, and it
     * defaults to "chat".
     */
    suspend fun chat(roomId: Int, body: String, kind: String = "chat") = safeCall {
        api.wpChat(WpChatRequest(roomId, body, kind))
    }

    suspend fun messages(roomId: Int, afterId: Int) = safeCall { api.wpMessages(roomId, afterId) }

    suspend fun watchingNow() = safeCall { api.wpWatchingNow() }

    suspend fun friends(q: String = "", roomCode: String? = null) = safeCall { api.wpFriends(q, roomCode) }

    suspend fun invite(roomId: Int, userIds: List<Int>) = safeCall { api.wpInvite(WpInviteRequest(roomId, userIds)) }

    suspend fun pendingInvites() = safeCall { api.wpPendingInvites() }

    suspend fun decline(code: String) = runCatching { api.wpDecline(WpCodeRequest(code)) }

    suspend fun kick(roomId: Int, userId: Int) =
        runCatching { api.wpKick(WpUserActionRequest(roomId, userId)) }

    suspend fun privacy(roomId: Int, isPrivate: Boolean) =
        runCatching { api.wpPrivacy(WpPrivacyRequest(roomId, isPrivate)) }

    suspend fun chatToggle(roomId: Int, enabled: Boolean) =
        runCatching { api.wpChatToggle(WpChatToggleRequest(roomId, enabled)) }

    /**
     * Addressed by room code rather than room id. The payload string is forwarded as given.
     */
    suspend fun control(code: String, payload: String) = runCatching { api.wpControl(WpControlRequest(code, payload)) }

    suspend fun requestJoin(code: String) = safeCall { api.wpRequestJoin(WpCodeRequest(code)) }

    suspend fun approveRequest(roomId: Int, userId: Int) =
        runCatching { api.wpApproveRequest(WpUserActionRequest(roomId, userId)) }

    suspend fun requests(roomId: Int) = safeCall { api.wpRequests(roomId) }

    suspend fun switchEpisode(roomId: Int, assetId: Int, episodeId: Int) =
        runCatching { api.wpSwitchEpisode(WpSwitchEpisodeRequest(roomId, assetId, episodeId)) }

    /**
     * Unlike switchEpisode, this also carries movieId alongside the asset and episode ids.
     */
    suspend fun switchMovie(roomId: Int, movieId: Int, assetId: Int, episodeId: Int) =
        runCatching { api.wpSwitchMovie(WpSwitchMovieRequest(roomId, movieId, assetId, episodeId)) }

    suspend fun searchMovies(roomId: Int, q: String) = safeCall { api.wpSearchMovies(roomId, q) }

    suspend fun findTitles(q: String) = safeCall { api.wpFindTitles(q) }

    suspend fun watchTogether(userId: Int, movieId: Int, assetId: Int, episodeId: Int) =
        safeCall { api.wpWatchTogether(WpWatchTogetherRequest(userId, movieId, assetId, episodeId)) }

    suspend fun history() = safeCall { api.wpHistory() }

    suspend fun watchSolo(userId: Int) = safeCall { api.wpWatchSolo(UserIdRequest(userId)) }

    /**
     * Sends the same WpUserActionRequest as approveRequest and kick, to a different endpoint.
     */
    suspend fun rejectRequest(roomId: Int, userId: Int) =
        runCatching { api.wpRejectRequest(WpUserActionRequest(roomId, userId)) }
}
