package co.lorrenor.app.feature.offline

internal class PauseItemAction(
	@JvmField private val onPause: (String) -> Unit,
	@JvmField private val item: OfflineItem,
) : () -> Unit {
	override fun invoke() {
		// Reports the download by its title id, not an item-level id.
		onPause(item.title.id)
	}
}
