package co.lorrenor.app.feature.profile

private class UserItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type comes from the item; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
