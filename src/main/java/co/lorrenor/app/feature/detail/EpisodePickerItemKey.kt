package co.lorrenor.app.feature.detail

/** Binds the key lambda to the item list, looked up by index. */
class EpisodePickerItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
