/*
 * Produces a LazyListScope block that shows one row per profile list, with a cover thumbnail,
 * title, item count, visibility and an add icon. Tapping a row asks the view model to add to that
 * list by its id. The caller owns bbusy and bmsg, and every row shares them: the busy flag
 * disables all rows until the callback clears it, and bmsg holds the last result text.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.ui.MovieDetailViewModel

import coil.compose.AsyncImage
import co.lorrenor.app.ui.auth.faDigits

/**
 * The result is a lambda, so it renders only when invoked inside a LazyListScope such as a
 * LazyColumn content block; list ids are used as item keys and must be unique.
 */
internal fun movieDetailsListPickerItem(pl: List<ProfileListCard>, vm: MovieDetailViewModel, bbusy: MutableState<Boolean>, bmsg: MutableState<String?>): LazyListScope.() -> Unit = {
    items(pl, key = { it.id }) { pc ->
        // Rows stay disabled while an add request is running.
        val isEn = !bbusy.value
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(FpRadius.sm))
                .background(FpTheme.surface1)
                .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
                .clickable(enabled = isEn) {
                    // Setting busy before the call disables every row, so a second tap cannot
                    // start another request; clearing the message hides the previous result while
                    // this one runs.
                    bbusy.value = true; bmsg.value = null
                    vm.addToList(pc.id) { ok, m ->
                        bbusy.value = false
                        // Success names the list title; failure shows the callback's message after
                        // an error prefix.
                        bmsg.value = if (ok) "به «${pc.title}» افزوده شد" else "خطا: $m"
                    }
                }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(40.dp, 56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                // Only the first cover is shown; an empty covers list leaves the fixed 40 by 56 dp
                // box with its surfaceVariant fill as a placeholder.
                val c1 = pc.covers.firstOrNull()
                if (c1 != null) AsyncImage(
                    model = c1, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text the remaining width, which keeps the add icon at the row's
            // end; long titles are cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    pc.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                val cntS = faDigits(pc.item_count)
                // Any visibility other than exactly "private", including unexpected values, is
                // labelled public.
                val visS = if (pc.visibility == "private") "خصوصی" else "عمومی"
                Text(
                    "$cntS عنوان · $visS",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Icon(Icons.Filled.Add, "افزودن", Modifier.size(20.dp), tint = FpColor.brandBlue)
        }
    }
}
