package co.lorrenor.app.feature.direct

// Default content type for thread items: none
object ThreadNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all threads in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
