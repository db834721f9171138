package co.lorrenor.app.feature.direct

import androidx.compose.foundation.lazy.LazyListState

// Index 0 holds the newest message, at the bottom of the list.
internal suspend fun scrollChatToLatest(listState: LazyListState) = listState.animateScrollToItem(0)
