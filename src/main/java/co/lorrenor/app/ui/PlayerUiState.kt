/*
 * Represents the player screen as one of a closed set of states: waiting, blocked on login or
 * subscription, failed with a message, or Ready with the credentials, tracks and timing needed to
 * start playback.
 */
package co.lorrenor.app.ui

import co.lorrenor.app.data.TextTrack
import co.lorrenor.app.data.Variant

/**
 * Because the interface is sealed, a when over these states can be exhaustive without an else
 * branch.
 */
sealed interface PlayerUiState {
    data object Loading : PlayerUiState
    data object NeedLogin : PlayerUiState
    data class NeedSubscription(val message: String) : PlayerUiState
    data class Error(val message: String) : PlayerUiState

    data class Ready(
        val manifestUrl: String,
        val authToken: String,
        val deviceUuid: String,
        val apiBase: String,
        val assetId: Int,
        val playbackKey: String,
        val variants: List<Variant>,
        val textTracks: List<TextTrack>,
        val introEndSeconds: Int,
        val resumeSeconds: Int,
        val durationSeconds: Int,
        val version: String = "original",
    ) : PlayerUiState
}
