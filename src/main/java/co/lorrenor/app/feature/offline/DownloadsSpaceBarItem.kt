package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DownloadsSpaceBarItem(
	@JvmField private val usedBytes: Long,
	@JvmField private val freeBytes: Long,
) {
	@Composable
	operator fun invoke(p1: LazyItemScope) {
		// Draws the used and free byte totals given at construction.
		SpaceBar(usedBytes, freeBytes)
	}
}
