/*
 * Serializable home payload of rails and genres, each decoding empty when absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeData(
    val rails: List<Rail> = emptyList(),
    val genres: List<Genre> = emptyList(),
)
