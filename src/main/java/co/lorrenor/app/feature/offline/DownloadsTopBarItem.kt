package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import co.lorrenor.app.designsystem.FpTopBar

internal class DownloadsTopBarItem(
	@JvmField private val onBack: () -> Unit,
	@JvmField private val onLibrary: (() -> Unit)?,
	@JvmField private val items: List<OfflineItem>,
	@JvmField private val onSettings: () -> Unit,
) {
	@Composable
	operator fun invoke(p1: LazyItemScope) {
		// The whole top bar sits in one list item, and its trailing content comes from
		// DownloadsTopBarTitle.
		FpTopBar(onBack, title = "دانلودها") {
			DownloadsTopBarTitle(onLibrary, items, onSettings).invoke(this)
		}
	}
}
