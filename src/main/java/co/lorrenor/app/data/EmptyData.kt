/*
 * Serializable type with no properties, usable where a payload must carry no fields.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
class EmptyData
