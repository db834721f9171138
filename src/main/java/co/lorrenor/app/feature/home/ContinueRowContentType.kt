package co.lorrenor.app.feature.home

// Maps a list index to the content type of the item at that index.
class ContinueRowContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?>  {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
