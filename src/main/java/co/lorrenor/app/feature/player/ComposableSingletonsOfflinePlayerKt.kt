/*
 * Keeps one reusable composable lambda that draws the download glyph idle at zero progress, 21 dp,
 * in the theme's onSurface color, for non-TV layouts.
 */
package co.lorrenor.app.feature.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import co.lorrenor.app.feature.offline.DlLook
import co.lorrenor.app.feature.offline.DownloadGlyph

object ComposableSingletonsOfflinePlayerKt {
  /**
   * Exposes the lambda as a plain static field, without a getter, for Java callers.
   */
  @JvmField
  val lambda_1: @Composable () -> Unit = @Composable {
    DownloadGlyph(
      look = DlLook.Idle,
      progress = 0.0F,
      size = 21.dp,
      color = MaterialTheme.colorScheme.onSurface,
      isTv = false,
    )
  }
}
