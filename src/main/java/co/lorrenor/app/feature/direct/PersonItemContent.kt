/*
 * Lazy-list item content for search results: takes the person at the given index, which must lie
 * within items, and renders a row whose click handler is a SearchPerson.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.lorrenor.app.data.UserCardDto

class PersonItemContent(
    private val items: List<UserCardDto>,
    private val vm: ThreadListViewModel,
    private val onOpen: (Int, Int, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        // Rebuilt only when the view model, onOpen or the person changes.
        val onClick = remember(vm, onOpen, person) { SearchPerson(vm, onOpen, person) }
        PersonRow(person, onClick)
    }
}
