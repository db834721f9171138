/*
 * A sealed state type for profile data: loading, ready with a ProfileDto, or an error carrying a
 * message.
 */
package co.lorrenor.app.feature.profile

import co.lorrenor.app.data.ProfileDto

sealed interface UserProfileState {
    data object Loading : UserProfileState

    data class Ready(val profile: ProfileDto) : UserProfileState

    data class Error(val message: String) : UserProfileState
}
