/*
 * Pairs a query string with its MovieCard results; both decode as empty when absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchData(val items: List<MovieCard> = emptyList(), val query: String = "")
