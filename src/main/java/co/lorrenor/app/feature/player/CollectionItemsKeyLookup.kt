package co.lorrenor.app.feature.player

class CollectionItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key comes from the item at index, which must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
