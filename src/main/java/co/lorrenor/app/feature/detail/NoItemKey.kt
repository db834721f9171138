package co.lorrenor.app.feature.detail

/** Returns null for every item. */
private object NoItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
