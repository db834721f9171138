package co.lorrenor.app.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.lorrenor.app.feature.detail.ShareNodesGlyph

object ComposableSingletonsWatchDockKt {
  /**
   * Each slot takes its tint as a parameter, so callers can recolour the glyph without needing a
   * different lambda.
   */
  @JvmField
  val lambda_1: @Composable (Color) -> Unit = @Composable { it: Color ->
    ShareNodesGlyph(
        size = 24.dp,
        tint = it,
    )
  }

  @JvmField
  val lambda_2: @Composable (Color) -> Unit = @Composable { it: Color ->
    EpisodesGlyph(
        tint = it,
    )
  }

  @JvmField
  val lambda_3: @Composable (Color) -> Unit = @Composable { it: Color ->
    CollectionGlyph(
        tint = it,
    )
  }
}
