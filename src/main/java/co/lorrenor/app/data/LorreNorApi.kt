/*
 * Declares the app's HTTP contract with the backend as a Retrofit service. Each method binds one
 * relative api/v1 path and verb to a suspend call, and Retrofit builds the implementation and
 * resolves every path against its base URL. The annotated argument is serialized as the request
 * body, and every response except offlineSubtitle's is decoded into an ApiEnvelope around a
 * feature-specific payload. The methods share no state; call order comes from the server flows
 * they model, such as OTP request, verify, complete for registration, or session, heartbeats, end
 * for playback. A non-2xx reply throws HttpException instead of returning an envelope.
 */
package co.lorrenor.app.data

import co.lorrenor.app.feature.push.PushFeedData
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * Obtained through Retrofit.create. Where a method declares a Kotlin default argument, the default
 * is filled in before Retrofit sees the call, so the value is still sent unless the parameter is
 * nullable and the default is null.
 */
interface LorreNorApi {
    @GET("api/v1/health")
    suspend fun health(): ApiEnvelope<HealthData>

    @GET("api/v1/bootstrap")
    suspend fun bootstrap(): ApiEnvelope<BootstrapConfig>

    @POST("api/v1/auth/start")
    suspend fun authStart(@Body request: IdentifierRequest): ApiEnvelope<StartData>

    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope<AuthEnvelopeData>

    /**
     * POSTs without a declared body or parameters, so Retrofit sends an empty request body.
     */
    @POST("api/v1/auth/keep-this-device")
    suspend fun keepThisDevice(): ApiEnvelope<EmptyData>

    /**
     * Both the OTP verify and resend calls decode AuthEnvelopeData, the same payload type as
     * login, so callers can handle all three replies with one code path.
     */
    @POST("api/v1/auth/login/verify-otp")
    suspend fun loginVerifyOtp(@Body request: TwoFaVerifyRequest): ApiEnvelope<AuthEnvelopeData>

    @POST("api/v1/auth/login/resend-otp")
    suspend fun loginResendOtp(@Body request: TwoFaResendRequest): ApiEnvelope<AuthEnvelopeData>

    /**
     * logout is the only method in this interface with a header parameter. The caller passes the
     * whole Authorization value, and because the type is non-null the header is sent on every
     * call.
     */
    @POST("api/v1/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): ApiEnvelope<EmptyData>

    /**
     * The refresh credential travels in the JSON body, not in a header.
     */
    @POST("api/v1/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): ApiEnvelope<AuthEnvelopeData>

    /**
     * Registration is three calls: this one returns no payload, registerVerifyOtp returns
     * TicketData, and registerComplete returns the auth payload.
     */
    @POST("api/v1/auth/register/request-otp")
    suspend fun registerRequestOtp(@Body request: PhoneRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/auth/register/verify-otp")
    suspend fun registerVerifyOtp(@Body request: VerifyOtpRequest): ApiEnvelope<TicketData>

    @POST("api/v1/auth/register/complete")
    suspend fun registerComplete(@Body request: RegisterCompleteRequest): ApiEnvelope<AuthEnvelopeData>

    @GET("api/v1/auth/username-available")
    suspend fun usernameAvailable(@Query("username") username: String): ApiEnvelope<UsernameCheck>

    /**
     * Shares PhoneRequest with registerRequestOtp and resetRequest. This call and resetRequest
     * decode OtpSendData, while the registration request decodes EmptyData.
     */
    @POST("api/v1/auth/otp-login/request")
    suspend fun otpLoginRequest(@Body request: PhoneRequest): ApiEnvelope<OtpSendData>

    @POST("api/v1/auth/otp-login/verify")
    suspend fun otpLoginVerify(@Body request: VerifyOtpRequest): ApiEnvelope<AuthEnvelopeData>

    @POST("api/v1/auth/password-reset/request")
    suspend fun resetRequest(@Body request: PhoneRequest): ApiEnvelope<OtpSendData>

    /**
     * Password reset verification yields ResetTicketData, a different type from the TicketData of
     * registration verification.
     */
    @POST("api/v1/auth/password-reset/verify")
    suspend fun resetVerify(@Body request: VerifyOtpRequest): ApiEnvelope<ResetTicketData>

    @POST("api/v1/auth/password-reset/complete")
    suspend fun resetComplete(@Body request: ResetCompleteRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/home")
    suspend fun home(): ApiEnvelope<HomeData>

    @GET("api/v1/continue-watching")
    suspend fun continueWatching(): ApiEnvelope<ContinueData>

    /**
     * Each map entry becomes one query parameter, sent in the map's iteration order; mapOf("a" to
     * "1", "b" to "2") yields ?a=1&b=2. The non-null String types keep null keys and values out of
     * the map.
     */
    @GET("api/v1/movies")
    suspend fun movies(@QueryMap query: Map<String, String>): ApiEnvelope<MoviesData>

    @GET("api/v1/search")
    suspend fun search(@Query("q") q: String): ApiEnvelope<SearchData>

    /**
     * The slug is percent-encoded as a path segment, so a slash inside it is sent as %2F and does
     * not add a segment.
     */
    @GET("api/v1/movies/{slug}")
    suspend fun movieDetail(@Path("slug") slug: String): ApiEnvelope<MovieDetailData>

    /**
     * GET and POST share this path; reading takes movie_id as a query, while posting sends
     * CommentPostRequest.
     */
    @GET("api/v1/movies/comments")
    suspend fun movieComments(@Query("movie_id") movieId: Int): ApiEnvelope<CommentsData>

    @POST("api/v1/movies/comments")
    suspend fun postComment(@Body request: CommentPostRequest): ApiEnvelope<CommentPostData>

    @POST("api/v1/movies/rate")
    suspend fun rateMovie(@Body request: RateRequest): ApiEnvelope<RateData>

    /**
     * The note is read by movie_id, and saveMovieNote below decodes the same NoteData type on the
     * same path.
     */
    @GET("api/v1/movies/note")
    suspend fun movieNote(@Query("movie_id") movieId: Int): ApiEnvelope<NoteData>

    @POST("api/v1/movies/note")
    suspend fun saveMovieNote(@Body request: NoteSaveRequest): ApiEnvelope<NoteData>

    @GET("api/v1/movies/user-lists")
    suspend fun movieUserLists(@Query("movie_id") movieId: Int): ApiEnvelope<MovieUserListsData>

    @GET("api/v1/lists")
    suspend fun myLists(@Query("user_id") userId: Int? = null): ApiEnvelope<MyListsData>

    @GET("api/v1/offline/status")
    suspend fun offlineStatus(): ApiEnvelope<OfflineStatus>

    /**
     * asset_id and variant_id are always sent; nodub is added only when a non-null value is
     * passed.
     */
    @GET("api/v1/offline/master")
    suspend fun offlineMaster(
        @Query("asset_id") assetId: Int,
        @Query("variant_id") variantId: Int,
        @Query("nodub") noDub: Int? = null,
    ): ApiEnvelope<OfflinePlaylist>

    @GET("api/v1/offline/options")
    suspend fun offlineOptions(@QueryMap query: Map<String, String>): ApiEnvelope<OfflineOptions>

    /**
     * Decodes the same OfflinePlaylist type as offlineMaster but takes a free-form query map.
     */
    @GET("api/v1/offline/bundle")
    suspend fun offlineBundle(@QueryMap query: Map<String, String>): ApiEnvelope<OfflinePlaylist>

    @GET("api/v1/offline/subtitle")
    @Streaming
    suspend fun offlineSubtitle(@QueryMap query: Map<String, String>): ResponseBody

    @GET("api/v1/stream/availability")
    suspend fun availability(@QueryMap query: Map<String, String>): ApiEnvelope<AvailabilityData>

    /**
     * Playback calls run session, heartbeat, end; heartbeat and streamEnd send the same
     * HeartbeatRequest type.
     */
    @POST("api/v1/stream/session")
    suspend fun streamSession(@Body body: StreamStartRequest): ApiEnvelope<StreamSessionData>

    @POST("api/v1/stream/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/stream/end")
    suspend fun streamEnd(@Body body: HeartbeatRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/me")
    suspend fun me(): ApiEnvelope<MeData>

    /**
     * myProfile, userProfile and the three profile POSTs below all decode ProfileResponse, while
     * me decodes MeData.
     */
    @GET("api/v1/profile")
    suspend fun myProfile(): ApiEnvelope<co.lorrenor.app.data.ProfileResponse>

    @GET("api/v1/profile/comments")
    suspend fun profileComments(): ApiEnvelope<ProfileCommentsData>

    /**
     * The username goes in as an encoded path segment, like the movie slug.
     */
    @GET("api/v1/users/{username}")
    suspend fun userProfile(@Path("username") username: String): ApiEnvelope<co.lorrenor.app.data.ProfileResponse>

    /**
     * This call and the two below differ only in the body type serialized to the same endpoint.
     */
    @POST("api/v1/profile")
    suspend fun updateNickname(@Body body: NicknameRequest): ApiEnvelope<co.lorrenor.app.data.ProfileResponse>

    /** Same POST api/v1/profile as updateNickname. */
    @POST("api/v1/profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): ApiEnvelope<co.lorrenor.app.data.ProfileResponse>

    /** Same POST api/v1/profile as updateNickname. */
    @POST("api/v1/profile")
    suspend fun updatePrivacy(@Body body: PrivacyUpdateRequest): ApiEnvelope<co.lorrenor.app.data.ProfileResponse>

    @POST("api/v1/profile/avatar")
    suspend fun saveAvatar(@Body body: AvatarSaveRequest): ApiEnvelope<AvatarData>

    /**
     * The default EmptyRequest instance is serialized as the body, so callers can invoke this with
     * no arguments; deleteCover and revokeOtherDevices work the same way.
     */
    @POST("api/v1/profile/avatar/delete")
    suspend fun deleteAvatar(@Body body: EmptyRequest = EmptyRequest()): ApiEnvelope<AvatarData>

    @POST("api/v1/profile/cover")
    suspend fun saveCover(@Body body: CoverSaveRequest): ApiEnvelope<CoverData>

    @POST("api/v1/profile/cover/delete")
    suspend fun deleteCover(@Body body: EmptyRequest = EmptyRequest()): ApiEnvelope<CoverData>

    /**
     * POST on the same path that myLists reads with GET.
     */
    @POST("api/v1/lists")
    suspend fun createList(@Body body: CreateListRequest): ApiEnvelope<ListCreatedData>

    @POST("api/v1/lists/delete")
    suspend fun deleteList(@Body body: ListIdRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/lists/update")
    suspend fun updateList(@Body body: UpdateListRequest): ApiEnvelope<EmptyData>

    /**
     * Adding and removing both decode ListItemCountData.
     */
    @POST("api/v1/lists/add-movie")
    suspend fun addMovieToList(@Body body: AddToListRequest): ApiEnvelope<ListItemCountData>

    @POST("api/v1/lists/remove-movie")
    suspend fun removeMovieFromList(@Body body: RemoveFromListRequest): ApiEnvelope<ListItemCountData>

    @GET("api/v1/collections")
    suspend fun collections(): ApiEnvelope<CollectionsData>

    @GET("api/v1/lists/{id}")
    suspend fun listDetail(@Path("id") id: Int): ApiEnvelope<ProfileListDetailData>

    @GET("api/v1/account/devices")
    suspend fun accountDevices(): ApiEnvelope<DevicesData>

    /**
     * Revoking one device takes DeviceRevokeRequest; revoking all others takes only the default
     * empty body.
     */
    @POST("api/v1/account/devices/revoke")
    suspend fun revokeAppDevice(@Body body: DeviceRevokeRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/account/devices/revoke-others")
    suspend fun revokeOtherDevices(@Body body: EmptyRequest = EmptyRequest()): ApiEnvelope<EmptyData>

    @POST("api/v1/account/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/account/subscription")
    suspend fun subscription(): ApiEnvelope<SubscriptionData>

    @POST("api/v1/account/two-factor")
    suspend fun accountTwoFactor(@Body body: TwoFactorToggleRequest): ApiEnvelope<TwoFactorData>

    @GET("api/v1/subscription/plans")
    suspend fun subscriptionPlans(): ApiEnvelope<PlansData>

    /**
     * paymentStatus takes its reference as a required, non-null query string.
     */
    @POST("api/v1/subscription/checkout")
    suspend fun subscriptionCheckout(@Body body: CheckoutRequest): ApiEnvelope<CheckoutData>

    @GET("api/v1/subscription/payment-status")
    suspend fun paymentStatus(@Query("ref") ref: String): ApiEnvelope<PaymentStatusData>

    @GET("api/v1/notifications/summary")
    suspend fun notifSummary(): ApiEnvelope<NotificationSummary>

    @GET("api/v1/notifications")
    suspend fun notifications(): ApiEnvelope<NotificationsData>

    /**
     * Marking notifications read decodes UnreadData, the same type dmSummary returns.
     */
    @POST("api/v1/notifications/read")
    suspend fun notifRead(@Body body: NotifReadRequest): ApiEnvelope<UnreadData>

    @GET("api/v1/direct/summary")
    suspend fun dmSummary(): ApiEnvelope<UnreadData>

    /**
     * archived is omitted when null. dmRequests decodes the same DirectThreadsData type.
     */
    @GET("api/v1/direct/threads")
    suspend fun dmThreads(@Query("archived") archived: Int? = null): ApiEnvelope<DirectThreadsData>

    /**
     * Both cursors are required here, unlike dmMessages, where every parameter is optional.
     */
    @GET("api/v1/direct/delta")
    suspend fun dmDelta(
        @Query("thread_id") threadId: Int,
        @Query("after_id") afterId: Int,
    ): ApiEnvelope<DirectDelta>

    @GET("api/v1/direct/requests")
    suspend fun dmRequests(): ApiEnvelope<DirectThreadsData>

    /**
     * Every parameter defaults to null and is dropped when null, so a call with no arguments sends
     * no query string. Any combination of thread, user and the two cursors can be sent together.
     */
    @GET("api/v1/direct/messages")
    suspend fun dmMessages(
        @Query("thread_id") threadId: Int? = null,
        @Query("user_id") userId: Int? = null,
        /** Follow-up poll cursor. */
        @Query("after_id") afterId: Int? = null,
        /** Older history pagination cursor. */
        @Query("before_id") beforeId: Int? = null,
    ): ApiEnvelope<DirectMessagesData>

    @POST("api/v1/direct/start")
    suspend fun dmStart(@Body body: DmUserRequest): ApiEnvelope<DirectStartData>

    @POST("api/v1/direct/send")
    suspend fun dmSend(@Body body: DmSendRequest): ApiEnvelope<DirectSendData>

    /**
     * dmFlags, dmAcceptRequest and dmRead all decode ThreadIdData.
     */
    @POST("api/v1/direct/flags")
    suspend fun dmFlags(@Body body: DmFlagsRequest): ApiEnvelope<ThreadIdData>

    @POST("api/v1/direct/message/delete")
    suspend fun dmDeleteMessage(@Body body: DmDeleteRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/direct/message/react")
    suspend fun dmReact(@Body body: DmReactRequest): ApiEnvelope<ReactionData>

    @POST("api/v1/direct/message/report")
    suspend fun dmReport(@Body body: DmReportRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/direct/message/edit")
    suspend fun dmEditMessage(@Body body: DmEditRequest): ApiEnvelope<EmptyData>

    /**
     * Accept, decline, read and typing all send DmThreadRequest and differ only in path.
     */
    @POST("api/v1/direct/request/accept")
    suspend fun dmAcceptRequest(@Body body: DmThreadRequest): ApiEnvelope<ThreadIdData>

    @POST("api/v1/direct/request/decline")
    suspend fun dmDeclineRequest(@Body body: DmThreadRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/direct/read")
    suspend fun dmRead(@Body body: DmThreadRequest): ApiEnvelope<ThreadIdData>

    @POST("api/v1/direct/typing")
    suspend fun dmTyping(@Body body: DmThreadRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/direct/thread/delete")
    suspend fun dmDeleteThread(@Body body: DmDeleteThreadRequest): ApiEnvelope<EmptyData>

    /**
     * cursor is a required, non-null query value.
     */
    @GET("api/v1/push/feed")
    suspend fun pushFeed(@Query("cursor") cursor: String): ApiEnvelope<PushFeedData>

    @POST("api/v1/users/reaction")
    suspend fun sendReaction(@Body body: UserReactionRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/support/tickets")
    suspend fun supportTickets(): ApiEnvelope<TicketsData>

    @POST("api/v1/support/tickets/create")
    suspend fun createSupportTicket(@Body body: CreateTicketRequest): ApiEnvelope<EmptyData>

    /**
     * Reply and close use the singular support/ticket path, while listing and creating use
     * support/tickets.
     */
    @POST("api/v1/support/ticket/reply")
    suspend fun supportTicketReply(@Body body: TicketReplyRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/support/ticket/close")
    suspend fun supportTicketClose(@Body body: TicketIdRequest): ApiEnvelope<EmptyData>

    /**
     * Reads one ticket by its Int id as a query, not as a path segment.
     */
    @GET("api/v1/support/ticket")
    suspend fun supportTicket(@Query("id") id: Int): ApiEnvelope<TicketDetailData>

    @GET("api/v1/wallet")
    suspend fun wallet(): ApiEnvelope<WalletData>

    @POST("api/v1/wallet/payout-profile")
    suspend fun walletPayoutProfile(@Body body: PayoutProfileRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/wallet/withdraw")
    suspend fun walletWithdraw(@Body body: WithdrawRequest): ApiEnvelope<EmptyData>

    /**
     * The wishlist decodes MoviesData, the same payload type as movies.
     */
    @GET("api/v1/wishlist")
    suspend fun myWishlist(): ApiEnvelope<MoviesData>

    @POST("api/v1/wishlist/toggle")
    suspend fun wishlistToggle(@Body body: WishlistRequest): ApiEnvelope<WishlistData>

    @GET("api/v1/movies/notes")
    suspend fun myNotes(): ApiEnvelope<MyNotesData>

    @GET("api/v1/users/discover")
    suspend fun discoverUsers(): ApiEnvelope<DiscoverData>

    @GET("api/v1/users/search")
    suspend fun searchUsers(@Query("q") q: String): ApiEnvelope<UserListData>

    /**
     * followers and following drop user_id when it is null.
     */
    @GET("api/v1/users/followers")
    suspend fun followers(@Query("user_id") userId: Int? = null): ApiEnvelope<UserListData>

    @GET("api/v1/users/following")
    suspend fun following(@Query("user_id") userId: Int? = null): ApiEnvelope<UserListData>

    @GET("api/v1/users/online")
    suspend fun onlineUsers(): ApiEnvelope<OnlineUsersData>

    /**
     * removeFollower, follow, block and wpWatchSolo all send UserIdRequest; only follow and
     * wpWatchSolo decode a payload.
     */
    @POST("api/v1/users/remove-follower")
    suspend fun removeFollower(@Body body: UserIdRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/users/follow")
    suspend fun follow(@Body body: UserIdRequest): ApiEnvelope<FollowResult>

    @GET("api/v1/users/blocked")
    suspend fun blockedUsers(): ApiEnvelope<UserListData>

    @POST("api/v1/users/block")
    suspend fun block(@Body body: UserIdRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/users/report")
    suspend fun reportUser(@Body body: UserReportRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/genres")
    suspend fun genres(): ApiEnvelope<GenresData>

    @POST("api/v1/profile/interests/toggle")
    suspend fun interestsToggle(@Body body: InterestToggleRequest): ApiEnvelope<InterestToggleData>

    /**
     * Both type and q are required and always sent.
     */
    @GET("api/v1/profile/interests/search")
    suspend fun interestsSearch(
        @Query("type") type: String,
        @Query("q") q: String,
    ): ApiEnvelope<InterestSearchData>

    @GET("api/v1/profile/interests")
    suspend fun interests(): ApiEnvelope<InterestsData>

    /**
     * kind, id and current are all required query values.
     */
    @GET("api/v1/people/works")
    suspend fun personWorks(
        @Query("kind") kind: String,
        @Query("id") id: Int,
        @Query("current") current: Int,
    ): ApiEnvelope<PersonWorksData>

    @GET("api/v1/support/requests")
    suspend fun contentRequests(): ApiEnvelope<RequestsData>

    @POST("api/v1/support/requests/create")
    suspend fun createContentRequest(@Body body: CreateContentRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/support/requests/ack")
    suspend fun ackContentRequest(@Body body: RequestAckRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/lists/like")
    suspend fun likeList(@Body body: ListLikeRequest): ApiEnvelope<ListLikeData>

    /**
     * Following a series and requesting an episode send the same SeriesFollowRequest type.
     */
    @POST("api/v1/series/follow")
    suspend fun toggleSeriesFollow(@Body body: SeriesFollowRequest): ApiEnvelope<SeriesFollowData>

    @POST("api/v1/series/episode-request")
    suspend fun requestEpisode(@Body body: SeriesFollowRequest): ApiEnvelope<EpisodeRequestData>

    @GET("api/v1/recommend/friends")
    suspend fun recommendFriends(@Query("q") q: String): ApiEnvelope<FriendsData>

    @POST("api/v1/recommend/send")
    suspend fun recommendSend(@Body body: RecommendSendRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/create")
    suspend fun wpCreate(@Body body: WpCreateRequest): ApiEnvelope<RoomResponse>

    /**
     * q defaults to a non-null value, so it is always sent even when omitted, while code is added
     * only when non-null.
     */
    @GET("api/v1/watch-party/friends")
    suspend fun wpFriends(
        @Query("q") q: String = "",
        @Query("code") code: String? = null,
    ): ApiEnvelope<WatchFriendsData>

    /**
     * reactions defaults to 1, so that value is sent unless the caller passes another.
     */
    @GET("api/v1/watch-party/pending-invites")
    suspend fun wpPendingInvites(
        @Query("reactions") reactions: Int = 1,
    ): ApiEnvelope<WpPendingInvitesData>

    @GET("api/v1/watch-party/watching-now")
    suspend fun wpWatchingNow(): ApiEnvelope<WatchingNowData>

    @POST("api/v1/watch-party/invite")
    suspend fun wpInvite(@Body body: WpInviteRequest): ApiEnvelope<WpInviteData>

    @POST("api/v1/watch-party/join")
    suspend fun wpJoin(@Body body: WpJoinRequest): ApiEnvelope<JoinResponse>

    /**
     * room_id and code are each dropped when null, so a room can be looked up by either one.
     * after_id defaults to 0 and is always sent.
     */
    @GET("api/v1/watch-party/room")
    suspend fun wpRoom(
        @Query("room_id") roomId: Int? = null,
        @Query("code") code: String? = null,
        @Query("after_id") afterId: Int = 0,
    ): ApiEnvelope<RoomStateResponse>

    @POST("api/v1/watch-party/sync")
    suspend fun wpSync(@Body body: WpSyncRequest): ApiEnvelope<EmptyData>

    /**
     * Start and cancel share RoomIdRequest and return no payload.
     */
    @POST("api/v1/watch-party/start")
    suspend fun wpStart(@Body body: RoomIdRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/cancel")
    suspend fun wpCancel(@Body body: RoomIdRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/leave")
    suspend fun wpLeave(@Body body: WpLeaveRequest): ApiEnvelope<EmptyData>

    /**
     * Kick, approve-request and reject-request all send WpUserActionRequest.
     */
    @POST("api/v1/watch-party/kick")
    suspend fun wpKick(@Body body: WpUserActionRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/watch-together")
    suspend fun wpWatchTogether(@Body body: WpWatchTogetherRequest): ApiEnvelope<WpWatchTogetherData>

    /**
     * Requesting to join and declining both send WpCodeRequest.
     */
    @POST("api/v1/watch-party/request-join")
    suspend fun wpRequestJoin(@Body body: WpCodeRequest): ApiEnvelope<WpStatusData>

    @POST("api/v1/watch-party/decline")
    suspend fun wpDecline(@Body body: WpCodeRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/watch-party/requests")
    suspend fun wpRequests(@Query("room_id") roomId: Int): ApiEnvelope<WpRequestsData>

    @POST("api/v1/watch-party/approve-request")
    suspend fun wpApproveRequest(@Body body: WpUserActionRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/reject-request")
    suspend fun wpRejectRequest(@Body body: WpUserActionRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/watch-solo")
    suspend fun wpWatchSolo(@Body body: UserIdRequest): ApiEnvelope<WpStatusData>

    @POST("api/v1/watch-party/chat")
    suspend fun wpChat(@Body body: WpChatRequest): ApiEnvelope<ChatSendData>

    /**
     * Chat messages are fetched by room and an after_id cursor. wpChat above decodes ChatSendData.
     */
    @GET("api/v1/watch-party/messages")
    suspend fun wpMessages(
        @Query("room_id") roomId: Int,
        @Query("after_id") afterId: Int,
    ): ApiEnvelope<WatchMessagesData>

    @POST("api/v1/watch-party/control")
    suspend fun wpControl(@Body body: WpControlRequest): ApiEnvelope<EmptyData>

    /**
     * Movie search here is scoped by room_id; wpFindTitles takes only q, and both decode
     * WpTitlesData.
     */
    @GET("api/v1/watch-party/search-movies")
    suspend fun wpSearchMovies(
        @Query("room_id") roomId: Int,
        @Query("q") q: String,
    ): ApiEnvelope<WpTitlesData>

    @GET("api/v1/watch-party/find-titles")
    suspend fun wpFindTitles(@Query("q") q: String): ApiEnvelope<WpTitlesData>

    @POST("api/v1/watch-party/switch-movie")
    suspend fun wpSwitchMovie(@Body body: WpSwitchMovieRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/switch-episode")
    suspend fun wpSwitchEpisode(@Body body: WpSwitchEpisodeRequest): ApiEnvelope<EmptyData>

    @POST("api/v1/watch-party/chat-toggle")
    suspend fun wpChatToggle(@Body body: WpChatToggleRequest): ApiEnvelope<EmptyData>

    @GET("api/v1/watch-party/history")
    suspend fun wpHistory(): ApiEnvelope<WpHistoryData>

    @POST("api/v1/watch-party/privacy")
    suspend fun wpPrivacy(@Body body: WpPrivacyRequest): ApiEnvelope<EmptyData>

    /**
     * Comment reactions use ReactionRequest and decode CommentReactionData, separate from the
     * DmReactRequest and ReactionData of direct messages.
     */
    @POST("api/v1/comments/reaction")
    suspend fun commentReaction(@Body body: ReactionRequest): ApiEnvelope<CommentReactionData>
}
