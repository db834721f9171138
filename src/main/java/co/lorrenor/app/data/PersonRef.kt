package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Person reference; `hasMore` is true for a known id with at least two works. */
@Serializable
data class PersonRef(
    val id: Int = 0,
    val name: String = "",
    val image_url: String = "",
    val role: String = "",
    val works: Int = 0,
) {
    /**
     * Id 0 is the default, so a ref decoded without an id never qualifies.
     */
    val hasMore: Boolean get() = id > 0 && works >= 2
}
