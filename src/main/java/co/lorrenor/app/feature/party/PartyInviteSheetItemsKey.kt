package co.lorrenor.app.feature.party

/**
 * Maps a list index to that item's key. The index must lie within items, or it throws.
 */
private class PartyInviteSheetItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
