package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Item content for pending downloads: renders a [PendingCard] per item with
 * remembered pause, resume, retry and remove actions.
 */
internal class DownloadItemContent(
    private val items: List<OfflineItem>,
    private val keepDays: Int,
    private val onPause: (String) -> Unit,
    private val onResume: (String) -> Unit,
    private val onRetry: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val confirmIdState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                            val item = items[index]
                            // Reading the state during composition makes each row recompose when
                            // the confirmed id changes, so only the row whose title id matches
                            // shows confirmation.
                            val confirmId = confirmIdState.value
                            // Each action is remembered against its callback and item, so a
                            // recomposition reuses the same instance until either one changes.
                            PendingCard(
                                item = item,
                                keepDays = keepDays,
                                isConfirming = confirmId == item.title.id,
                                onPause = remember(onPause, item) { PauseItemAction(onPause, item) },
                                onResume = remember(onResume, item) { ResumeItemAction(onResume, item) },
                                onRetry = remember(onRetry, item) { RetryItemAction(onRetry, item) },
                                onConfirmRemove = remember(onRemove, item) {
                                    ConfirmRemoveItemAction(
                                        item, onRemove, confirmIdState,
                                    )
                                },
                            )
    }
}
