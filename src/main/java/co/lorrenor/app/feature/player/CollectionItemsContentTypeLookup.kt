package co.lorrenor.app.feature.player

class CollectionItemsContentTypeLookup(
    private val contentType: (index: Any?) -> Any?,
    private val items: List<Any?>,
) : (index: Int) -> Any? {
    /**
     * The content type comes from the item at index, not from the index itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
