/*
 * Maps a list index to the content type of that element.
 */
package co.lorrenor.app.feature.direct

class PersonItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
