package co.lorrenor.app.feature.party

/**
 * Maps a list index to that item's content type. An index outside items throws.
 */
private class PartyInviteSheetItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
