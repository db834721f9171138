package co.lorrenor.app.feature.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Draws the option's label as white 12.5 sp text.
 */
@Composable
internal fun WatchControlBarLabel(
    option: QualityOption,
) {
    Text(
        text = option.label,
        color = Color.White,
        fontSize = 12.5.sp,
    )
}
