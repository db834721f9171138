package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * One entry of [CollectionsData]; no caller reads a field of it yet.
 */
@Serializable
class CollectionCard
