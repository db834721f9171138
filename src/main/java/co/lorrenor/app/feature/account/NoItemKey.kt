package co.lorrenor.app.feature.account

object NoItemKey : (Any?) -> Any? {
    /**
     * Always returns null, whatever the argument.
     */
    override fun invoke(p1: Any?): Any? = null
}
