package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Header row for a series group in the downloads list, showing the episode
 * count and the combined size of the group.
 */
internal class SeriesHeaderItem(
    private val title: SavedTitle,
    private val group: List<OfflineItem>,
    private val onOpenTitle: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Count and size cover the whole group, e.g. episodes of 200, 300 and 500 bytes show 3 and
     * 1000; an empty group shows 0 and 0.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
                    // Opening the title goes by its slug, while episode actions use title ids.
                    SeriesHeader(
                        title = title,
                        episodeCount = group.size,
                        totalBytes = group.sumOf { it.totalBytes },
                        onClick = { onOpenTitle(title.slug) },
                    )
    }
}
