package co.lorrenor.app.feature.offline

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ItemKeyLookup(
    private val items: List<OfflineItem>,
    private val key: (OfflineItem) -> Any?,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
