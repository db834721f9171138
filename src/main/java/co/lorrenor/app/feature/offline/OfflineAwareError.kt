/*
 * Shows a full-screen load error with a retry pill and, only when OfflineEngine.everUsed reports
 * that something was saved before, up to three finished downloads plus a pill that opens the whole
 * offline shelf. OfflineAwareError reads that flag once and remembers it, so SavedChoices is
 * reached only when the flag is true, and only then is the engine created through
 * rememberOfflineEngine. SavedChoices collects the engine's items flow, so its list recomposes as
 * downloads finish. Pill gives both buttons the same rounded look.
 */
package co.lorrenor.app.feature.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme

/**
 * A load error that offers what still works without a connection: retry, and — when titles are
 * saved on the phone — the offline shelf [onOffline] and the latest saved titles to play
 * straight away ([onOfflineMovie] with the saved id).
 */
@Composable
fun OfflineAwareError(
    message: String,
    onRetry: () -> Unit,
    onOffline: () -> Unit,
    onOfflineMovie: (String) -> Unit,
) {
    // The context is needed only for the everUsed check.
    val context = LocalContext.current
    // The engine is only built when something was ever saved here.
    val used = remember { OfflineEngine.everUsed(context) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Spacer(Modifier.height(60.dp))
        NoNetworkGlyph(56.dp, FpTheme.textSoft)
        Spacer(Modifier.height(16.dp))
        // A blank or whitespace-only message falls back to a fixed text, so the screen never shows
        // an empty message.
        Text(
            message.ifBlank { "اتصال برقرار نشد." },
            color = FpTheme.text, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 24.sp,
        )
        Spacer(Modifier.height(16.dp))
        Pill("تلاش دوباره", FpColor.brandRed, onRetry)
        // The flag is remembered, so a title saved while this screen stays composed shows up only
        // after the composable leaves and re-enters composition.
        if (used) SavedChoices(onOffline, onOfflineMovie)
    }
}

@Composable
private fun SavedChoices(onOffline: () -> Unit, onOfflineMovie: (String) -> Unit) {
    val engine = rememberOfflineEngine()
    val items by engine.items.collectAsState()
    // Keeps finished items in the engine's own order and takes the first three. For example, five
    // items with two done show both of them.
    val ready = items.filter { it.done }.take(3)
    // When nothing has finished, the early return draws nothing: no heading, no rows and no shelf
    // pill.
    if (ready.isEmpty()) return
    Spacer(Modifier.height(28.dp))
    Text("بدون اینترنت هم می‌توانی دانلودهایت را ببینی", color = FpTheme.textSoft, fontSize = 13.sp)
    Spacer(Modifier.height(12.dp))
    ready.forEach { item ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x0FFFFFFF))
                .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .clickable { onOfflineMovie(item.title.id) }.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SavedPoster(item.title, Modifier.width(36.dp).aspectRatio(2f / 3f), radius = 8.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the label the width left after the poster, and it ellipsizes on a
            // single line.
            Text(item.title.label, color = FpTheme.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
    }
    Spacer(Modifier.height(4.dp))
    Pill("همهٔ دانلودها", Color(0x24FFFFFF), onOffline)
}

/**
 * RoundedCornerShape(50) sets corners to 50 percent, which gives fully round ends. clip comes
 * before background and clickable so the fill and the ripple both follow that shape.
 */
@Composable
private fun Pill(text: String, fill: Color, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(fill).clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold) }
}
