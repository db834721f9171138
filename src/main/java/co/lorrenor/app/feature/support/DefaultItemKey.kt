package co.lorrenor.app.feature.support

// Default content type for list items: every item maps to null.
object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?) = null
}
