package co.lorrenor.app.feature.offline

import kotlinx.serialization.Serializable

/**
 * Renaming a property changes its serialized key and breaks previously stored data.
 */
@Serializable
data class SavedSubtitle(
    /** Language code of the track. */
    val lang: String,
    /** Display label. */
    val label: String,
    /** Name of the saved subtitle file. */
    val file: String,
)
