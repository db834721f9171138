package co.lorrenor.app.feature.offline

internal class ResumeItemAction(
	@JvmField private val onResume: (String) -> Unit,
	@JvmField private val item: OfflineItem,
) : () -> Unit {
	override fun invoke() {
		// Keyed by title id, the same id pause and retry use.
		onResume(item.title.id)
	}
}
