/*
 * Serializable holder for one item count, which decodes as zero when the field is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListItemCountData(val item_count: Int = 0)
