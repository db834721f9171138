package co.lorrenor.app.feature.profile

// Default content type: every item maps to null.
internal object UserProfileNullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared reuse type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
