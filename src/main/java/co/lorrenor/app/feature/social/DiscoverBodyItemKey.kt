package co.lorrenor.app.feature.social

// Maps an item index to the key of the item at that index
class DiscoverBodyItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws. The key function receives the element, not its index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
