/*
 * Lists the profile screen's states: loading, signed-out guest, a loaded profile, or an error.
 */
package co.lorrenor.app.ui

import co.lorrenor.app.data.ProfileDto

sealed interface ProfileUiState {
    data object Loading : ProfileUiState
    data object Guest : ProfileUiState
    data class Ready(val profile: ProfileDto) : ProfileUiState
    data class Error(val message: String) : ProfileUiState
}
