package co.lorrenor.app.feature.offline

/**
 * Plays a downloaded title.
 */
internal class PlayItemAction(
    private val onPlay: (String) -> Unit,
    private val item: OfflineItem,
) : () -> Unit {
    override fun invoke() {
                        // Playback is keyed by the title id of this item.
                        onPlay(item.title.id)
    }
}
