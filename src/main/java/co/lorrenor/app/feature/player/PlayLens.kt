package co.lorrenor.app.feature.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import co.lorrenor.app.designsystem.glass.GlassStyles
import co.lorrenor.app.designsystem.glass.glassPressable
import co.lorrenor.app.designsystem.glass.liquidGlass
import co.lorrenor.app.designsystem.glass.localGlassMotion
import co.lorrenor.app.designsystem.glass.rememberGlassPress

private val LensSize = 78.dp

/**
 * The central "Play" glass lens: a liquid-glass circle with a play icon.
 *
 *  - **interactive**: [onClick] non-null → `glassPressable` makes it pressable and the tap calls it.
 *  - **decorative**: [onClick] null → no press handling; the icon carries the description.
 */
@Composable
fun PlayLens(onClick: (() -> Unit)?) {
    // Glass press state (drives the pressable and, when interactive, the `liquidGlass` motion)
    // and the glass-motion flag.
    val press = rememberGlassPress()
    // The tap lambda reads this state, so it invokes the latest onClick without rebuilding the
    // press handling.
    val currentOnClick by rememberUpdatedState(onClick)
    val motion = localGlassMotion.current

    // Enter animation (fade + slight scale-up); starts settled when glass motion is off.
    val appear = remember { Animatable(if (motion) 0f else 1f) }
    // Keyed on Unit, it runs only when the lens enters composition; later motion changes don't
    // replay it.
    LaunchedEffect(Unit) {
        appear.animateTo(1f, tween(170))
    }

    val tap = onClick
    // When onClick is null, no pressable or click semantics are attached.
    val tapMod = if (tap != null) {
        Modifier.glassPressable(
            press = press, style = GlassStyles.clearLens,
            contentDescription = "پخش", animate = motion,
            onClick = { currentOnClick?.invoke() },
        )
    } else Modifier

    Box(
        modifier = Modifier
            .graphicsLayer {
                // appear 0 → scale 0.9, 0.5 → 0.95, 1 → 1.0.
                val s = 0.9f + 0.1f * appear.value
                scaleX = s; scaleY = s
                alpha = appear.value
                // Alpha is applied to each draw operation instead of through an offscreen buffer.
                compositingStrategy = CompositingStrategy.ModulateAlpha
            }
            .then(tapMod)
            .size(LensSize)
            // The press is only fed to the glass when the lens is interactive.
            .liquidGlass(
                style = GlassStyles.clearLens, shape = CircleShape, interaction = if (tap != null) press else null,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = if (tap == null) "پخش" else null,
            tint = Color.White,
            modifier = Modifier.size(34.dp),
        )
    }
}
