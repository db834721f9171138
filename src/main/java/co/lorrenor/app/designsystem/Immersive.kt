package co.lorrenor.app.designsystem

import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Whether a screen (the player in fullscreen) has taken the whole display. Snapshot state, so the
 * shell recomposes when it flips.
 */
@Stable
class Immersive {
    var on by mutableStateOf(false)
}

/** The shell's [Immersive]; a fresh, unshared one when none has been provided above. */
val LocalImmersive = staticCompositionLocalOf { Immersive() }

/**
 * Keeps content below the status bar, except while [immersive] is on and the content owns the
 * whole display. Read during composition, so a flip of [Immersive.on] recomposes the caller.
 */
fun Modifier.clearOfStatusBar(immersive: Immersive): Modifier =
    if (immersive.on) this else this.statusBarsPadding()
