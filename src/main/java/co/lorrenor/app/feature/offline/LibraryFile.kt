package co.lorrenor.app.feature.offline

import kotlinx.serialization.Serializable

/** The on-device title library plus the last verified entitlement window. */
@Serializable
internal data class LibraryFile(
    val titles: List<SavedTitle> = emptyList(),
    val entitledUntil: Long = 0,
    val lastCheckAt: Long = 0,
)
