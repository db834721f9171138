package co.lorrenor.app.feature.offline

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class ItemContentTypeLookup(
    private val items: List<OfflineItem>,
    private val contentType: (OfflineItem) -> Any?,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
