package co.lorrenor.app.feature.account

class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    /**
     * The index must be within items. Otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
