package co.lorrenor.app.ui.auth

// کلید آیتمِ جایگاه داده‌شده را از تابع key می‌گیرد.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function must return non-null even for null items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
