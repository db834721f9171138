package co.lorrenor.app.designsystem

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Top and bottom bar sizes, held as Dp so they scale with density.
 */
data class BarInsets(
    val topBar: Dp,
    val bottomBar: Dp,
)

/** The room the shell's bars take, for screens that scroll under them; none outside the shell. */
val LocalBarInsets = compositionLocalOf { BarInsets(topBar = 0.dp, bottomBar = 0.dp) }

/**
 * Where the home feed publishes whether it is scrolled to the top (the shell turns its top bar
 * solid once it is not); null when nobody listens.
 */
val LocalHomeAtTop = staticCompositionLocalOf<MutableState<Boolean>?> { null }
