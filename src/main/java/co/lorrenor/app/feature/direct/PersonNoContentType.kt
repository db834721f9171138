package co.lorrenor.app.feature.direct

// Default content type for person items: none
object PersonNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all people in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
