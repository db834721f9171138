package co.lorrenor.app.feature.offline

internal class NestedItemContentTypeLookup(
    private val items: List<OfflineItem>,
    private val contentType: (OfflineItem) -> Any?,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
