/*
 * Describes the offline-download choices for one asset, with its track lists, timing and
 * entitlement limits, as a serializable value.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field.
 */
@Serializable
data class OfflineOptions(
    val asset_id: Int = 0,
    val duration_seconds: Int = 0,
    val intro_end_seconds: Int = 0,
    val variants: List<OfflineVariant> = emptyList(),
    val audio: List<OfflineAudio> = emptyList(),
    val subtitles: List<OfflineSubtitle> = emptyList(),
    val entitled_until: Long = 0L,
    val offline_days: Int = 30,
    val version: String = "original",
)
