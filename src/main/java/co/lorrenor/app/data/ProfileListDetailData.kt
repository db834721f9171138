/*
 * Wraps a profile list under a single list key.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * A missing list key yields an empty ProfileListDetail.
 */
@Serializable
data class ProfileListDetailData(
    val list: ProfileListDetail = ProfileListDetail()
)
