package co.lorrenor.app.feature.player

object CollectionItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever the argument.
     */
    override fun invoke(index: Any?): Nothing? = null
}
