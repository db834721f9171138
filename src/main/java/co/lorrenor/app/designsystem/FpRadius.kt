package co.lorrenor.app.designsystem

import androidx.compose.ui.unit.dp

/**
 * Corner radii grow from Sm to Lg: 14, 20, then 28 dp.
 */
object FpRadius {
    val Sm = 14.dp
    val Md = 20.dp
    val Lg = 28.dp
}
