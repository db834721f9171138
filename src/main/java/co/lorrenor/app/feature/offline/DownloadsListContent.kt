package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Holds every argument for downloadsListContent so the list body can be passed as a function on
 * LazyListScope. Each call forwards the same captured values.
 */
internal class DownloadsListContent(
	@JvmField private val title: String,
	@JvmField private val items: List<OfflineItem>,
	@JvmField private val activeItems: List<OfflineItem>,
	@JvmField private val finishedItems: List<OfflineItem>,
	@JvmField private val onBack: () -> Unit,
	@JvmField private val onLibrary: (() -> Unit)?,
	@JvmField private val onCheckIn: () -> Unit,
	@JvmField private val onSettings: () -> Unit,
	@JvmField private val usedBytes: Long,
	@JvmField private val freeBytes: Long,
	@JvmField private val mode: Int,
	@JvmField private val onPause: (String) -> Unit,
	@JvmField private val onResume: (String) -> Unit,
	@JvmField private val onRetry: (String) -> Unit,
	@JvmField private val onRemove: (String) -> Unit,
	@JvmField private val confirmId: MutableState<String>,
	@JvmField private val onOpen: (String) -> Unit,
	@JvmField private val onShare: (String) -> Unit,
	@JvmField private val sizes: Map<*, *>,
	@JvmField private val onDelete: (String) -> Unit,
	@JvmField private val onSelect: (String) -> Unit,
	@JvmField private val onRename: (String) -> Unit,
	@JvmField private val expanded: MutableState<*>,
) : Function1<LazyListScope, Unit> {
	override fun invoke(p1: LazyListScope) {
		// Argument order must match downloadsListContent's parameter list, with the LazyListScope
		// receiver last.
		downloadsListContent(title, items, activeItems, finishedItems, onBack, onLibrary, onCheckIn, onSettings, usedBytes, freeBytes, mode, onPause, onResume, onRetry, onRemove, confirmId, onOpen, onShare, sizes, onDelete, onSelect, onRename, expanded, p1)
	}
}
