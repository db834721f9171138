package co.lorrenor.app.feature.offline

/**
 * Default content type for the items DSL: every item has none.
 */
internal object NullContentType : (OfflineItem) -> Nothing? {
    /**
     * Null is a valid content type, so all items count as compatible.
     */
    override fun invoke(item: OfflineItem): Nothing? = null
}
