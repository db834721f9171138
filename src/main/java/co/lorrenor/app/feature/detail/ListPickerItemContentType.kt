package co.lorrenor.app.feature.detail

/** Binds the content-type lambda to the item list, looked up by index. */
class ListPickerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
