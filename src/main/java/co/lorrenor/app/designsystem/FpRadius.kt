package co.lorrenor.app.designsystem

import androidx.compose.ui.unit.dp

/**
 * Corner radii grow from sm to lg: 14, 20, then 28 dp.
 */
object FpRadius {
    val sm = 14.dp
    val md = 20.dp
    val lg = 28.dp
}
