/*
 * Shows a small circular heart that adds a movie to or removes it from a wishlist, using a
 * WishlistController taken from the LocalWishlist composition local. A tap first checks login. It
 * then flips the local state at once, calls the controller's suspending toggle in a coroutine, and
 * settles on the result or reverts. Each time the heart turns filled, a spring scale animation
 * pops it, and the filled icon is painted with a vertical gradient.
 */
package co.lorrenor.app.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Defaults to null, so a heart composed without a provided controller draws nothing.
 */
val LocalWishlist = staticCompositionLocalOf<WishlistController?> { null }

@Composable
fun WishlistHeart(
    movieId: Int,
    inList: Boolean,
    modifier: Modifier = Modifier,
) {
    val controller = LocalWishlist.current ?: return
    // Keyed on both movieId and inList, so a new value from the caller replaces any local
    // optimistic state.
    var inListState by remember(movieId, inList) { mutableStateOf(inList) }
    // Stays true while a toggle is in flight and disables the click, so two toggles cannot
    // overlap.
    var busy by remember(movieId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val pop = remember(movieId) { Animatable(1f) }

    // Pop animation whenever the heart becomes filled
    LaunchedEffect(inListState) {
        // Only a change to filled animates. The scale snaps to 0.6 and springs back to 1 with
        // damping 0.5, overshooting slightly before it settles.
        if (inListState) {
            pop.snapTo(0.6f)
            pop.animateTo(1f, spring(dampingRatio = 0.5f))
        }
    }

    val shape = CircleShape
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(shape)
            .background(Color(0x80000000))
            .border(1.dp, FpTheme.hairlineStrong, shape)
            .clickable(enabled = !busy) {
                if (!controller.isLoggedIn()) {
                    controller.onNeedLogin()
                    return@clickable
                }
                // Optimistic update; falls back to the previous state when toggle yields no result
                val prev = inListState
                inListState = !inListState
                busy = true
                scope.launch {
                    val next = controller.toggle(movieId)
                    // A non-null result wins even if it disagrees with the flip. For example, if
                    // prev was false and toggle returns false, the heart empties again.
                    inListState = next ?: prev
                    busy = false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (inListState) {
            val gradientBrush = Brush.verticalGradient(FpColor.heartGradient)
            // The offscreen layer makes the SrcAtop rect blend only with the icon's own pixels,
            // not with the circle's background behind it.
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = "حذف از علاقه‌مندی‌ها",
                tint = FpTheme.text,
                modifier = Modifier
                    .size(17.dp)
                    .scale(pop.value)
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithCache {
                        // Paint the gradient only over the icon's pixels
                        onDrawWithContent {
                            drawContent()
                            drawRect(gradientBrush, blendMode = BlendMode.SrcAtop)
                        }
                    },
            )
        } else {
            // The outline state gets neither the gradient nor the pop scale.
            Icon(
                imageVector = Icons.Filled.FavoriteBorder,
                contentDescription = "افزودن به علاقه‌مندی‌ها",
                tint = FpTheme.text,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}
