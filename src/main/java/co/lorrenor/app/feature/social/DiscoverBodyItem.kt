package co.lorrenor.app.feature.social

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.data.DiscoverUser
import co.lorrenor.app.ui.PeopleViewModel

/**
 * Lazy-list item content over items; i must be a valid index, or items[i] throws.
 */
internal class DiscoverBodyItem(
    private val items: List<DiscoverUser>,
    private val vm: PeopleViewModel,
    private val onUser: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val u = items[i]
        PersonRow(user = u, vm = vm, onUser = onUser)
        // Adds 8 dp below every row, including the last one.
        Spacer(Modifier.height(8.dp))
    }
}
