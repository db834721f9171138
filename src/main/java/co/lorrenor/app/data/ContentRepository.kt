/*
 * Turns each screen-level request into one call on the injected api, building a small request
 * object from plain arguments where the endpoint needs a body, and returns that call's outcome as
 * an ApiResult. The methods hold no state of their own and share only the api instance, so they
 * can be called in any order.
 */
package co.lorrenor.app.data

/**
 * Read-side and interaction repository: home/movies/detail/genres/search,
 * wishlist, ratings, continue-watching, comments, notes and lists all
 * delegate to [LorreNorApi] through [safeCall].
 */
class ContentRepository(private val api: LorreNorApi) {
    suspend fun home(): ApiResult<HomeData> = safeCall { api.home() }
    /**
     * The query map is forwarded unchanged, so its keys and values must already be in the form the
     * movies endpoint expects.
     */
    suspend fun movies(query: Map<String, String>): ApiResult<MoviesData> = safeCall { api.movies(query) }
    suspend fun movieDetail(slug: String): ApiResult<MovieDetailData> = safeCall { api.movieDetail(slug) }
    suspend fun genres(): ApiResult<GenresData> = safeCall { api.genres() }
    suspend fun search(q: String): ApiResult<SearchData> = safeCall { api.search(q) }
    suspend fun personWorks(kind: String, id: Int, current: Int): ApiResult<PersonWorksData> =
        safeCall { api.personWorks(kind, id, current) }

    /**
     * The request carries only the movie id, so whether the movie is added or removed is decided
     * by the endpoint, not by this call.
     */
    suspend fun toggleWishlist(movieId: Int): ApiResult<WishlistData> =
        safeCall { api.wishlistToggle(WishlistRequest(movieId)) }

    suspend fun rateMovie(movieId: Int, stars: Int): ApiResult<RateData> =
        safeCall { api.rateMovie(RateRequest(movieId, stars)) }

    suspend fun continueWatching(): ApiResult<ContinueData> =
        safeCall { api.continueWatching() }

    // === yorumlar / notlar / arkadaşa öner ===
    suspend fun comments(movieId: Int): ApiResult<CommentsData> =
        safeCall { api.movieComments(movieId) }

    suspend fun postComment(
        movieId: Int,
        body: String,
        spoiler: Boolean,
        parentId: Int,
    ): ApiResult<CommentPostData> = safeCall {
        // The spoiler flag is sent as a string rather than a Boolean: spoiler = true gives
        // is_spoiler = "1", false gives "0". parentId is passed through exactly as the caller
        // gives it.
        api.postComment(
            CommentPostRequest(
                movie_id = movieId,
                body = body,
                is_spoiler = if (spoiler) "1" else "0",
                parent_id = parentId,
            )
        )
    }

    suspend fun commentReaction(commentId: Int, reaction: String): ApiResult<CommentReactionData> =
        safeCall { api.commentReaction(ReactionRequest(commentId, reaction)) }

    suspend fun note(movieId: Int): ApiResult<NoteData> =
        safeCall { api.movieNote(movieId) }

    /**
     * Saving returns the same NoteData type as note(), so a save result can be handled the same
     * way as a read.
     */
    suspend fun saveNote(movieId: Int, note: String): ApiResult<NoteData> =
        safeCall { api.saveMovieNote(NoteSaveRequest(movieId, note)) }

    // === listelerim / notlarım ===
    suspend fun movieUserLists(movieId: Int): ApiResult<MovieUserListsData> =
        safeCall { api.movieUserLists(movieId) }

    suspend fun recommendFriends(q: String): ApiResult<FriendsData> =
        safeCall { api.recommendFriends(q) }

    /**
     * Arguments go positionally into RecommendSendRequest as movie, receiver, message; swapping
     * movieId and receiverId would still compile because both are Int.
     */
    suspend fun recommendSend(movieId: Int, receiverId: Int, message: String): ApiResult<EmptyData> =
        safeCall { api.recommendSend(RecommendSendRequest(movieId, receiverId, message)) }

    suspend fun myNotes(): ApiResult<MyNotesData> =
        safeCall { api.myNotes() }

    /**
     * The wishlist comes back as MoviesData, the same type the movies listing returns.
     */
    suspend fun myWishlist(): ApiResult<MoviesData> =
        safeCall { api.myWishlist() }

    suspend fun myLists(): ApiResult<MyListsData> =
        safeCall { api.myLists() }

    suspend fun deleteList(id: Int): ApiResult<EmptyData> =
        safeCall { api.deleteList(ListIdRequest(id)) }

    suspend fun listDetail(id: Int): ApiResult<ProfileListDetailData> =
        safeCall { api.listDetail(id) }

    // === liste beğen / dizi takip / bölüm iste ===
    suspend fun likeList(id: Int): ApiResult<ListLikeData> =
        safeCall { api.likeList(ListLikeRequest(id)) }

    suspend fun toggleSeriesFollow(movieId: Int): ApiResult<SeriesFollowData> =
        safeCall { api.toggleSeriesFollow(SeriesFollowRequest(movieId)) }

    /**
     * Builds the same SeriesFollowRequest body as toggleSeriesFollow, holding just the movie id;
     * the two calls differ only in which api endpoint receives it.
     */
    suspend fun requestEpisode(movieId: Int): ApiResult<EpisodeRequestData> =
        safeCall { api.requestEpisode(SeriesFollowRequest(movieId)) }

    suspend fun createList(title: String): ApiResult<ListCreatedData> =
        safeCall { api.createList(CreateListRequest(title)) }

    /**
     * listId comes before movieId here and in removeFromList, matching the positional order of
     * both request constructors.
     */
    suspend fun addToList(listId: Int, movieId: Int): ApiResult<ListItemCountData> =
        safeCall { api.addMovieToList(AddToListRequest(listId, movieId)) }

    suspend fun removeFromList(listId: Int, movieId: Int): ApiResult<ListItemCountData> =
        safeCall { api.removeMovieFromList(RemoveFromListRequest(listId, movieId)) }

    /** Profil listem: başlık/visibility düzenle. */
    suspend fun updateList(id: Int, title: String, visibility: String): ApiResult<EmptyData> =
        safeCall { api.updateList(UpdateListRequest(id, title, visibility)) }
}
