/*
 * Draws a round download button for an episode. EpisodeDownload holds the state, and
 * EpisodeDownloadButton picks one of four visuals from it: spinner, download, saved or saving.
 * Taps are blocked only while preparing.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.lorrenor.app.feature.offline.OfflineItem

class EpisodeDownload(
    val item: OfflineItem?,
    val preparing: Boolean,
    val onTap: () -> Unit,
)

/** The episode's download button: fetching options, not saved, saving, or saved. */
@Composable
fun EpisodeDownloadButton(dl: EpisodeDownload) {
    /**
     * Copying the item into a local val lets the null check below smart-cast it, so item.done
     * compiles.
     */
    val item = dl.item
    Box(
        Modifier.size(36.dp).clip(CircleShape).clickable(enabled = !dl.preparing, onClick = dl.onTap),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: preparing wins over any item, so even a finished item shows the
        // spinner. An item that is present but not done falls through to the saving icon.
        when {
            dl.preparing -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            item == null -> Icon(Icons.Filled.Download, "دانلود", Modifier.size(20.dp), tint = Color.White)
            item.done -> Icon(Icons.Filled.CheckCircle, "دانلود شده", Modifier.size(20.dp), tint = Color(0xFF22C55E))
            else -> Icon(Icons.Filled.Downloading, "در حال دانلود", Modifier.size(20.dp), tint = Color.White)
        }
    }
}
