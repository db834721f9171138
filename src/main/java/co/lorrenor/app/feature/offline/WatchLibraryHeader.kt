/*
 * Builds the header at the top of the offline library grid: a top bar with back and manage
 * actions, a bold title, a summary line and an optional warning box. It reads only its parameters
 * and keeps no state of its own. Clicks leave through onBack and onManage. The summary text
 * depends on whether the shelf is empty, and the warning box appears only when blocker is
 * non-null.
 */
package co.lorrenor.app.feature.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.fpBleed

@Composable
internal fun LazyGridItemScope.WatchLibraryHeader(
    onBack: () -> Unit,
    shelf: List<ShelfEntry>,
    blocker: String?,
    onManage: () -> Unit,
) {
    Column {
        // onBack goes to the top bar itself, while the settings button inside it calls onManage.
        FpTopBar(onBack, Modifier.fpBleed(4.dp), horizontalPadding = 0.dp) {
            FpRoundButton("\u0645\u062f\u06cc\u0631\u06cc\u062a \u062f\u0627\u0646\u0644\u0648\u062f\u0647\u0627", onManage) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
        }
        // Spacers of 14, 4 and 12 dp separate the bar, title, summary and warning box.
        Spacer(Modifier.height(14.dp))
        Text(
            "\u062a\u0645\u0627\u0634\u0627\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646",
            color = FpTheme.text,
            fontSize = 27.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        // An empty shelf shows a fixed message. Otherwise the number of shelf entries, not
        // episodes, leads the text, so three entries holding ten episodes show three.
        val summary = if (shelf.isEmpty()) {
            "\u0647\u0646\u0648\u0632 \u0686\u06cc\u0632\u06cc \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0646\u06cc\u0633\u062a"
        } else {
            faDigits(shelf.size) +
                " \u0641\u06cc\u0644\u0645 \u0648 \u0633\u0631\u06cc\u0627\u0644 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc\u200c\u0627\u062a \u00b7 \u0628\u062f\u0648\u0646 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0647\u0645 \u067e\u062e\u0634 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f"
        }
        Text(
            summary,
            color = FpTheme.textSoft,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )
        // The warning block and its top spacer are emitted only for a non-null blocker, so without
        // one the column ends right after the summary.
        if (blocker != null) {
            Spacer(Modifier.height(12.dp))
            // Fill and border use the same RGB value with alpha 0x1F and 0x40, so the border reads
            // stronger than the fill. Clip comes before background so the fill follows the rounded
            // corners.
            Text(
                blocker,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x1FF59E0B))
                    .border(1.dp, Color(0x40F59E0B), RoundedCornerShape(14.dp))
                    .padding(12.dp),
                color = Color(0xFFFFE2B0),
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
