package co.lorrenor.app.feature.profile

/**
 * Gives every item a null content type, so no items are told apart.
 */
private object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
