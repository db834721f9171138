package co.lorrenor.app.feature.profile

private class UserItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Keys by item rather than position; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
