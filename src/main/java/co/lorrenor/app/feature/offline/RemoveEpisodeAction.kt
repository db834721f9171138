package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

/**
 * Removes a downloaded episode of a series group.
 */
internal class RemoveEpisodeAction(
    private val ep: OfflineItem,
    private val onRemove: (String) -> Unit,
    private val confirmIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                        // confirmIdState is shared across rows and holds at most one id at a time.
                        deleteDownload(onRemove, confirmIdState, ep.title.id)
    }
}
