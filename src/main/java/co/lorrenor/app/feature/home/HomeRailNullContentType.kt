package co.lorrenor.app.feature.home

// Default content type: every rail shares the same (null) type.
object HomeRailNullContentType : Function1<Any?, Any?> {
    /**
     * Returns null for any input, including null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
