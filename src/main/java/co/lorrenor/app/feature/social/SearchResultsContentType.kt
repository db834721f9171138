package co.lorrenor.app.feature.social

import co.lorrenor.app.data.UserCardDto

/**
 * Maps index i to contentType(items[i]); equal types share compositions.
 */
internal class SearchResultsContentType(
    private val contentType: (UserCardDto) -> Any?,
    private val items: List<UserCardDto>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
