package co.lorrenor.app.feature.offline

internal class RetryItemAction(
	@JvmField private val onRetry: (String) -> Unit,
	@JvmField private val item: OfflineItem,
) : () -> Unit {
	override fun invoke() {
		// Keyed by title id, the same id pause and resume use.
		onRetry(item.title.id)
	}
}
