/*
 * Animates listState to item 0, the same target scrollChatToLatest uses.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollChatToTop(listState: LazyListState) = listState.animateScrollToItem(0)
