package co.lorrenor.app.feature.profile

// Maps an item index to the key of the item at that position.
internal class UserProfileItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key comes from the item.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
