/*
 * Serializable paging state; any field absent from the input decodes as an empty first page of
 * twenty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Pagination(
    val page: Int = 1,
    val per_page: Int = 20,
    val total: Int = 0,
    val total_pages: Int = 1,
    val has_more: Boolean = false,
)
