package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily

// PeopleSheet: a solid sheet that shows a loading spinner, an empty-state message,
// or a lazy list of people.

@Composable
private fun PeopleSheet(
    title: String, people: List<UserCardDto>, loading: Boolean,
    onUser: (String) -> Unit, onDismiss: () -> Unit,
) {
    SolidSheet(title = title, onDismiss = onDismiss, heightFraction = 0.72f) {
        // Loading is tested before emptiness, so a list that is still empty while being fetched
        // shows the spinner rather than the empty-state message.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFFFF4D7B), strokeWidth = 2.dp)
            }
            // Reached only once loading is false.
            people.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("فهرست خالی است.", color = Color(0x7AFFFFFF), fontSize = 13.sp,
                    fontFamily = fpFontFamily)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // No key is passed, so rows are tracked by position; a tap hands onUser only the
                // person's id, not the whole card.
                items(people) { UserCardRow(it) { onUser(it.id) } }
            }
        }
    }
}
