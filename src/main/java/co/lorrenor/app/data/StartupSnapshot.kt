/*
 * Feature flags plus latest-version data, both defaulting when their keys are absent from decoded
 * input.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StartupSnapshot(
    val features: Map<String, Boolean> = emptyMap(),
    val latest: LatestVersion = LatestVersion(),
)
