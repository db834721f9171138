package co.lorrenor.app.feature.account

class ItemContentTypeAt<T>(
    private val contentType: ((T) -> Any?),
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items. The result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
