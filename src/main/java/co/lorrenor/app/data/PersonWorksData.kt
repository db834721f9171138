/*
 * Serializable payload of a person's movie cards; absent fields take defaults, with kind falling
 * back to "actor".
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonWorksData(
    val kind: String = "actor",
    val person: PersonRef = PersonRef(),
    val items: List<MovieCard> = emptyList(),
)
