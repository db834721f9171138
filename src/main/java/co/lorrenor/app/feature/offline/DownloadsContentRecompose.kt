package co.lorrenor.app.feature.offline

import androidx.compose.runtime.Composer

/**
 * Captures everything recomposeDownloadsContent needs so it can be rerun as a (Composer, Int)
 * function.
 */
internal class DownloadsContentRecompose(
	@JvmField private val items: List<OfflineItem>,
	@JvmField private val usedBytes: Long,
	@JvmField private val freeBytes: Long,
	@JvmField private val blocker: String,
	@JvmField private val mode: Int,
	@JvmField private val onBack: () -> Unit,
	@JvmField private val onLibrary: (() -> Unit)?,
	@JvmField private val onPause: (String) -> Unit,
	@JvmField private val onResume: (String) -> Unit,
	@JvmField private val onRetry: (String) -> Unit,
	@JvmField private val onRemove: (String) -> Unit,
	@JvmField private val onOpen: (String) -> Unit,
	@JvmField private val onShare: (String) -> Unit,
	@JvmField private val onCheckIn: () -> Unit,
	@JvmField private val onSettings: () -> Unit,
	@JvmField private val sizes: Map<*, *>,
	@JvmField private val onDelete: (String) -> Unit,
	@JvmField private val onRename: (String) -> Unit,
	@JvmField private val onCancel: (String) -> Unit,
	@JvmField private val rowCount: Int,
	@JvmField private val columnCount: Int,
	@JvmField private val gridSpacing: Int,
) : Function2<Composer, Int, Unit> {
	override fun invoke(p1: Composer, p2: Int) {
		// The Composer and Int come after the captured values, in that order. Reordering fields
		// here shifts which value reaches which parameter.
		recomposeDownloadsContent(items, usedBytes, freeBytes, blocker, mode, onBack, onLibrary, onPause, onResume, onRetry, onRemove, onOpen, onShare, onCheckIn, onSettings, sizes, onDelete, onRename, onCancel, rowCount, columnCount, gridSpacing, p1, p2)
	}
}
