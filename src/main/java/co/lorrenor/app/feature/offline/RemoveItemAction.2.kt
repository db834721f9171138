package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

/**
 * Removes a downloaded title.
 */
internal class RemoveItemAction(
    private val item: OfflineItem,
    private val onRemove: (String) -> Unit,
    private val confirmIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                        // The shared confirmIdState holds a single id, so only one row confirms at
                        // once.
                        deleteDownload(onRemove, confirmIdState, item.title.id)
    }
}
