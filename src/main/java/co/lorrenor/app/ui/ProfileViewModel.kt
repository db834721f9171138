/*
 * Drives a profile screen through one observable state that each public call updates from a
 * coroutine in the view model's scope. loadMe sets Guest without any request when the user isn't
 * logged in; otherwise both loads show Loading, then Ready or Error from the repository result.
 * toggleFollow calls follow, then reloads the shown profile by username only if one is ready.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import kotlinx.coroutines.launch

class ProfileViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Compose observes reads of this state, and only this class can assign it.
     */
    var state by mutableStateOf<ProfileUiState>(ProfileUiState.Loading)
        private set

    fun loadMe() = viewModelScope.launch {
        if (!container.authRepository.isLoggedIn()) {
            state = ProfileUiState.Guest
            return@launch
        }
        state = ProfileUiState.Loading
        state = when (val r = container.profileRepository.myProfile()) {
            is ApiResult.Success -> ProfileUiState.Ready(r.data.profile)
            is ApiResult.Failure -> ProfileUiState.Error(r.message)
        }
    }

    fun loadUser(username: String) = viewModelScope.launch {
        state = ProfileUiState.Loading
        state = when (val r = container.profileRepository.userProfile(username)) {
            is ApiResult.Success -> ProfileUiState.Ready(r.data.profile)
            is ApiResult.Failure -> ProfileUiState.Error(r.message)
        }
    }

    fun toggleFollow(userId: Int) = viewModelScope.launch {
        container.profileRepository.follow(userId)
        (state as? ProfileUiState.Ready)?.let { loadUser(it.profile.username) }
    }
}
