package co.lorrenor.app.feature.detail

/** Key for the item at [i]. */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * items is read at call time, so i must lie within items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
