package co.lorrenor.app.feature.party

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.designsystem.FpTheme

/**
 * Each icon lambda is built once when the object loads and then reused. The two lambdas differ
 * only in icon size, 19 dp versus 20 dp.
 */
internal object ComposableSingletonsPartyScreens {
    val lambda1 = @Composable {
        Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(19.dp), tint = FpTheme.text)
    }

    val lambda2 = @Composable {
        Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp), tint = FpTheme.text)
    }
}
