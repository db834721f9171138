package co.lorrenor.app.feature.offline

/**
 * Default content type for the nested items DSL: every item has none.
 */
internal object NullNestedContentType : (OfflineItem) -> Nothing? {
    /**
     * Null is a valid content type, so all nested items count as compatible.
     */
    override fun invoke(item: OfflineItem): Nothing? = null
}
