/*
 * Holds bootstrap settings decoded with kotlinx.serialization; every field has a default, so any
 * key missing from the input gets an empty or default value.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are the serialized keys as written, since no SerialName annotation
 * renames them.
 */
@Serializable
data class BootstrapConfig(
    val api_bases: List<String> = emptyList(),
    val priority_bases: List<String> = emptyList(),
    val sync: String = "",
    val web_base: String = "",
    val cdn_base: String = "",
    val min_supported_version: Int = 1,
    val latest_version: LatestVersion = LatestVersion(),
    val maintenance: Maintenance = Maintenance(),
    val features: Map<String, Boolean> = emptyMap(),
    val theme: ThemeConfig = ThemeConfig(),
)
