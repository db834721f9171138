package co.lorrenor.app.designsystem.glass

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Creates the interaction state shared by a glass control's modifier and surface. */
@Composable
fun rememberGlassPress(): GlassPress = remember { GlassPress() }

/**
 * Makes any glass element a button: press animation (a spring scale) plus a light hit from the
 * exact touch position, driven by [press] (shared with [liquidGlass]).
 *
 * [animate] pauses only the scale on press; the touch-position glow always stays live.
 */
fun Modifier.glassPressable(
    press: GlassPress,
    style: GlassStyle,
    onClick: () -> Unit,
    enabled: Boolean = true,
    contentDescription: String? = null,
    animate: Boolean = true,
): Modifier = this
    .semantics(mergeDescendants = true) {
        // Always announced as a button; the click action is only exposed while enabled.
        role = Role.Button
        contentDescription?.let { this.contentDescription = it }
        if (enabled) this.onClick { onClick(); true }
    }
    .graphicsLayer {
        // Reading the animated value inside the layer block redraws the layer without recomposing.
        // With pressScale 0.9 and press at 0.5, scale is 1 + (-0.1 × 0.5) = 0.95.
        val scale = if (animate) 1f + (style.pressScale - 1f) * press.press.value else 1f
        scaleX = scale
        scaleY = scale
    }
    .pointerInput(press, enabled) {
        // Keyed on enabled, so toggling it restarts this block. While disabled, no gestures are
        // detected at all.
        if (!enabled) return@pointerInput
        // Gives the launch calls a scope, so the animations run alongside tryAwaitRelease instead
        // of blocking it.
        coroutineScope {
            detectTapGestures(
                onPress = { position ->
                    press.touch = position
                    launch { press.glow.snapTo(0f); press.glow.animateTo(1f, tween(220)) }
                    if (animate) launch {
                        press.press.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 600f))
                    }
                    tryAwaitRelease()
                    launch {
                        // Lower damping than the press-in spring, so the release overshoots past
                        // rest before settling.
                        press.press.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 380f))
                    }
                    launch { press.glow.animateTo(0f, tween(450)) }
                },
                onTap = { onClick() },
            )
        }
    }

/**
 * A circular glass icon button: a [size] visual orb centered in a [slot]-sized box. The empty space
 * around the orb stays invisible.
 */
@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    style: GlassStyle = GlassStyles.regularButton,
    size: Dp = 44.dp,
    slot: Dp = 48.dp,
    backdrop: GlassBackdrop? = null,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same instance feeds glassPressable and liquidGlass, so the surface sees every touch.
    val press = rememberGlassPress()
    // The pointer input is keyed only on press/enabled, so always call the latest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    // Passed as animate, so turning motion off stops only the scale and keeps the glow.
    val glassMotion = localGlassMotion.current
    // A 44dp orb in a 48dp slot leaves a 2dp margin on each side.
    Box(modifier = modifier.size(slot), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .glassPressable(press, style, { currentOnClick() }, enabled, contentDescription, glassMotion)
                .size(size)
                .liquidGlass(style, CircleShape, backdrop, press),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}
