/*
 * Suspends while the rail's list animates its scroll to item vIndex.
 */
package co.lorrenor.app.feature.home

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollRailToItem(railState: LazyListState, vIndex: Int) {
    railState.animateScrollToItem(index = vIndex)
}
