package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Payload carrying a newly created list. */
@Serializable
data class ListCreatedData(val list: ProfileListCard = ProfileListCard())
