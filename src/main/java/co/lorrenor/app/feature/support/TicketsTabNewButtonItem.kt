package co.lorrenor.app.feature.support

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header item of the tickets list: the "new ticket" button followed by a small gap.
internal class TicketsTabNewButtonItem(
    private val onCreate: () -> Unit,
) {
    /**
     * The label text is fixed here rather than passed in, so every tickets list shows the same
     * button.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        NewButton(label = "تیکت پشتیبانی جدید", onClick = onCreate)
        Spacer(Modifier.height(2.dp))
    }
}
