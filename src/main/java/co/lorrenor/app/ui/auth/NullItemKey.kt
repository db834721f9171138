package co.lorrenor.app.ui.auth

// برای هر آیتم null برمی‌گرداند.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always null whatever the item; the Nothing? type admits no other value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
