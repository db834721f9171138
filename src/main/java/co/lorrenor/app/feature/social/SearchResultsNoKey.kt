package co.lorrenor.app.feature.social

/**
 * Always returns null, so the lazy list keys items by position.
 */
internal object SearchResultsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
