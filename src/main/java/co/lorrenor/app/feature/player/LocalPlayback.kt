/*
 * Finds a finished offline copy of a title so the player can use it, and draws a one-line
 * on-device badge. find goes through the app container's offline component and wraps the match in
 * a LocalCopy with the offline playback factory; any miss or failure means online playback.
 */
package co.lorrenor.app.feature.player

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.datasource.DataSource
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.feature.offline.DlLook
import co.lorrenor.app.feature.offline.DownloadGlyph
import co.lorrenor.app.feature.offline.OfflineEngine

/**
 * Cherche la copie hors ligne terminée de ce titre, ou rend null
 * (lecture en ligne). Toute erreur rend aussi null.
 */
internal object LocalPlayback {
    fun find(context: Context, assetId: Int): LocalCopy? = try {
        // Non-positive ids and an offline engine never used return null before the app container
        // is touched.
        if (assetId > 0 && OfflineEngine.everUsed(context)) {
            val container = (context.applicationContext as LorreNorApp).container
            val offline = container.offline
            if (offline.available) {
                // Reads the library's current snapshot; only entries with completedAt above zero
                // count as finished, and the first match wins.
                val saved = offline.library.titles.value
                    .firstOrNull { it.assetId == assetId && it.completedAt > 0 }
                saved?.let { LocalCopy(it, offline.playbackFactory) }
            } else null
        } else null
    } catch (e: Throwable) {
        // Any Throwable, including a failed cast of the application context, yields null.
        null
    }
}

// Ligne indiquant que la lecture vient de la copie sur l’appareil,
// sans réseau.
@Composable
internal fun OnDeviceLine() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The done glyph is drawn at 100 progress and never animates.
        DownloadGlyph(DlLook.Done, 100f, 13.dp, Color(0xFF86E3B5L), animate = false)
        Spacer(Modifier.width(5.dp))
        Text(
            "\u067e\u062e\u0634 \u0627\u0632 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u00b7 \u0628\u062f\u0648\u0646 \u0645\u0635\u0631\u0641 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a",
            color = Color(0xCCBFEBD5L),
            fontSize = 10.5.sp,
            maxLines = 1,
        )
    }
}
