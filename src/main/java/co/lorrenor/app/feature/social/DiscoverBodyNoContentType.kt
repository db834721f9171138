package co.lorrenor.app.feature.social

// Default content type for list items: none
object DiscoverBodyNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
