package co.lorrenor.app.designsystem

import androidx.compose.ui.unit.Dp

/**
 * Top and bottom bar sizes, held as Dp so they scale with density.
 */
data class BarInsets(
    val topBar: Dp,
    val bottomBar: Dp,
)
