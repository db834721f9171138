package co.lorrenor.app.feature.detail

/** Content type for the item at [i]. */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The type depends only on the item. i must lie within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
