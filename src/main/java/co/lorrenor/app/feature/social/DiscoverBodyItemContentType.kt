package co.lorrenor.app.feature.social

// Maps an item index to the content type of the item at that index
class DiscoverBodyItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws. The contentType function receives the element, not its index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
