package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

internal class EntryClick(
    private val entry: ShelfEntry,
    private val onPlay: (String) -> Unit,
    private val seriesDelegate: MutableState<String>,
) : () -> Unit {

    // A single film plays directly; a series opens its episode list.
    override fun invoke() {
        // A non-series entry with no episodes reaches first() and throws NoSuchElementException.
        if (entry.episodes.size <= 1 && !entry.isSeries) {
            onPlay(entry.episodes.first().id)
        } else {
            seriesDelegate.value = entry.key
        }
    }
}
