package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DownloadsBlockerItem(
	@JvmField private val blocker: String,
	@JvmField private val onCheckIn: () -> Unit,
) {
	@Composable
	operator fun invoke(p1: LazyItemScope) {
		// Shows the blocker text, and the action button calls onCheckIn.
		Notice(blocker, "بررسی دوباره", onCheckIn)
	}
}
