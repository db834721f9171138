package co.lorrenor.app.feature.detail

// Default content type for recommend list items: none.
object RecommendNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
