package co.lorrenor.app.feature.offline

/**
 * Plays a downloaded episode of a series group.
 */
internal class PlayEpisodeAction(
    private val onPlay: (String) -> Unit,
    private val ep: OfflineItem,
) : () -> Unit {
    override fun invoke() {
                        // Playback is keyed by this episode's own title id, not the series.
                        onPlay(ep.title.id)
    }
}
