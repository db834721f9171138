package co.lorrenor.app.feature.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsPlayerControlsKt {
  @JvmField
  val lambda_1: @Composable BoxScope.() -> Unit = @Composable {
    // White settings icon at 22dp. A null contentDescription marks it decorative, so any label
    // must come from the enclosing control.
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color.White,
    )
  }
}
