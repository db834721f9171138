/*
 * Home state is exactly one of loading, an error with its message, or loaded HomeData.
 */
package co.lorrenor.app.ui

import co.lorrenor.app.data.HomeData

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Error(val message: String) : HomeUiState
    data class Ready(val data: HomeData) : HomeUiState
}
