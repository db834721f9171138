package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * A payload without "items" decodes to an empty list.
 */
@Serializable
data class RequestsData(val items: List<ContentRequestItem> = emptyList())
