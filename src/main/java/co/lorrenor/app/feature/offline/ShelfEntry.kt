package co.lorrenor.app.feature.offline

/**
 * One thing on the shelf: a movie or a series, with its saved episodes.
 */
class ShelfEntry(
    val key: String,
    val title: String,
    val isSeries: Boolean,
    val episodes: List<SavedTitle>,
) {
    /** The first episode, shown as the entry's cover. */
    val cover: SavedTitle get() = episodes.first()

    /** Latest played or completed time across all episodes. */
    val lastActivity: Long get() = episodes.maxOf { maxOf(it.lastPlayedAt, it.completedAt) }
}
