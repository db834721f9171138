package co.lorrenor.app.designsystem.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset

/**
 * Press state of a glass surface, reported to the node through [GlassInteraction].
 *
 * - [press] animates the press progress.
 * - [glow] animates the glow progress.
 * - [touch] is where the finger sits on the surface, or [Offset.Unspecified].
 */
class GlassPress : GlassInteraction {
    /**
     * Both progresses start at 0, the resting unpressed state.
     */
    internal val press = Animatable(0f)
    internal val glow = Animatable(0f)
    /**
     * Snapshot state, so a draw that reads touch is redone when the finger moves.
     */
    private val touchState: MutableState<Offset> = mutableStateOf(Offset.Unspecified)
    internal var touch: Offset
        get() = touchState.value
        set(value) {
            touchState.value = value
        }

    override val pressProgress: Float
        get() = press.value

    override val glowProgress: Float
        get() = glow.value

    override val touchPoint: Offset
        get() = touch
}
