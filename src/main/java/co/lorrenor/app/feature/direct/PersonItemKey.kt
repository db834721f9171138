/*
 * Maps a list index to the key of that element.
 */
package co.lorrenor.app.feature.direct

class PersonItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
