package co.lorrenor.app.feature.profile

// Maps an item index to the content type of the item at that position.
internal class UserProfileItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
