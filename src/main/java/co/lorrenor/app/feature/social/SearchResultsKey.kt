package co.lorrenor.app.feature.social

import co.lorrenor.app.data.UserCardDto

/**
 * Maps index i to key(items[i]); lazy lists require unique keys.
 */
internal class SearchResultsKey(
    private val key: (UserCardDto) -> Any,
    private val items: List<UserCardDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
