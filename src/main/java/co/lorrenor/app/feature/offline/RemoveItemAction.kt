package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

internal class RemoveItemAction(
	@JvmField private val item: OfflineItem,
	@JvmField private val onRemove: (String) -> Unit,
	@JvmField private val confirmId: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		// Routes through delete with confirmId instead of calling onRemove directly.
		delete(onRemove, confirmId, item.title.id)
	}
}
