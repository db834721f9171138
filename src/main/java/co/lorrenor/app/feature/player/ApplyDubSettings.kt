package co.lorrenor.app.feature.player

import co.lorrenor.app.ui.PlayerUiState

/** Применяет обе дорожки одним шагом; на дубляже флаг субтитров остаётся прежним. */
private suspend fun applyDubSettings(
    store: PlayerSettingsStore,
    ready: PlayerUiState.Ready,
    inDubTrack: Boolean,
) {
    store.update { st ->
        withBoth(st, ready.textTracks).let {
            if (inDubTrack) {
                // withBoth may change the enabled flag; on a dub track the stored value wins.
                it.copy(subtitlesEnabled = st.subtitlesEnabled)
            } else {
                it
            }
        }
    }
}
