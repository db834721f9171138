/*
 * Holds the full detail record for a single title as a serializable data class, decoded with
 * kotlinx.serialization. Property names are used unchanged as the serialized keys, since none
 * carries @SerialName. Nested values such as genres, seasons, cast and the rating objects are
 * serializable types of their own.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes, and MovieDetail()
 * gives an empty instance. Year, ratings, votes, duration and collection default to null rather
 * than zero, so an absent value stays distinct from a real zero.
 */
@Serializable
data class MovieDetail(
    val id: Int = 0,
    val slug: String = "",
    val type: String = "movie",
    val is_series: Boolean = false,
    val title: String = "",
    val title_fa: String = "",
    val title_en: String = "",
    val title_alt: String = "",
    val year: Int? = null,
    val imdb_rating: Double? = null,
    val imdb_votes: Int? = null,
    val duration_minutes: Int? = null,
    val description: String = "",
    val admin_note: String = "",
    val country: String = "",
    val original_language: String = "",
    val director: String = "",
    val age_rating: String = "",
    val view_count: Int = 0,
    val wishlist_count: Int = 0,
    val poster_url: String = "",
    val backdrop_url: String = "",
    val banner_url: String = "",
    val watch_path: String = "",
    val in_wishlist: Boolean = false,
    val genres: List<Genre> = emptyList(),
    val rating: MovieRating = MovieRating(),
    val user_rating: Int = 0,
    val collection: CollectionRef? = null,
    val seasons: List<Season> = emptyList(),
    val related: List<MovieCard> = emptyList(),
    val suggested: List<MovieCard> = emptyList(),
    val episode_bell: EpisodeBell = EpisodeBell(),
    val dubbed_versions: List<String> = emptyList(),
    val release_status: String = "",
    val release_status_key: String = "",
    val episode_request: EpisodeRequestState = EpisodeRequestState(),
    val cast: List<PersonRef> = emptyList(),
    val directors: List<PersonRef> = emptyList(),
)
