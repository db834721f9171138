/*
 * Shared helpers for the direct-messages feature. It provides a preferences DataStore on Context
 * stored as "direct_prefs" and a composition local defaulting to DirectStyle(). It also has an
 * HSL-to-Color converter that uses the chroma and hue-sector method.
 */
package co.lorrenor.app.feature.direct

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.directPrefs: DataStore<Preferences> by preferencesDataStore(name = "direct_prefs")

val LocalDirectStyle: ProvidableCompositionLocal<DirectStyle> = compositionLocalOf { DirectStyle() }

/** Converts HSL (hue in degrees, saturation and lightness in 0..1) plus alpha to a Color. */
fun hsl(hue: Float, saturation: Float, lightness: Float, alpha: Float = 1f): Color {
    // Hue is wrapped into 0..360 even when negative, then split into six sectors: -30 becomes 330
    // and then 5.5.
    val hh = ((hue % 360f) + 360f) % 360f / 60f
    val s = saturation; val l = lightness
    // Example: hue 120, s 1, l 0.5 gives c 1, x 0, m 0, and sector 2 yields pure green (0, 1, 0).
    val c = (1f - kotlin.math.abs(2 * l - 1f)) * s
    val x = c * (1f - kotlin.math.abs(hh % 2f - 1f))
    val m = l - c / 2f
    val (r, g, b) = when {
        hh < 1f -> Triple(c, x, 0f)
        hh < 2f -> Triple(x, c, 0f)
        hh < 3f -> Triple(0f, c, x)
        hh < 4f -> Triple(0f, x, c)
        hh < 5f -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    // Clamping keeps float rounding from pushing channels outside 0..1.
    return Color((r + m).coerceIn(0f, 1f), (g + m).coerceIn(0f, 1f), (b + m).coerceIn(0f, 1f), alpha.coerceIn(0f, 1f))
}
