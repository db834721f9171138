package co.lorrenor.app.ui.auth

// نوع محتوای آیتمِ جایگاه داده‌شده را از تابع contentType می‌گیرد.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type is passed through unchanged; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
