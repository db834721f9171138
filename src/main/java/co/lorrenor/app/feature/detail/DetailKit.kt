/*
 * Compose building blocks for a detail screen: surface and press modifiers, a staggered reveal
 * wrapper, canvas-drawn glyphs, like and heart icons, section headers and a poster rail. Path data
 * strings are parsed lazily, once, into shared Path objects. The star, thumb and heart composables
 * scale those paths from their viewBox units to the canvas size. The pop icons and the rail depth
 * effect read animated or scroll state inside graphicsLayer blocks. InfinitePosterRail combines
 * SectionHeader, PosterCard and railDepth, and gives railDepth the same LazyListState that drives
 * its row, so the depth effect follows the scroll.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.PosterCard
import co.lorrenor.app.designsystem.railHintCard
import co.lorrenor.app.designsystem.railHintWatch
import co.lorrenor.app.designsystem.rememberRailHint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import co.lorrenor.app.ui.auth.faDigits

/** Frosted glass surface: tinted fill, corner highlight, bottom glow, top sheen and a fading border. */
fun Modifier.luxGlass(
    shape: Shape,
    fill: Color = Color(0x11FFFFFF),
    highlight: Color = Color(0x21FFFFFF),
    glow: Color = Color(0x1A3B82F6),
    border: Color = Color(0x24FFFFFF),
): Modifier = clip(shape)
    .background(fill)
    .drawBehind {
        // The width is clamped to at least 1px so that neither gradient radius is ever zero. For
        // example, a width of 200 gives a highlight radius of 110 and a glow radius of 120.
        val r = size.width.coerceAtLeast(1f)
        // The corner highlight is centred near the top-right corner, 86% across and 2% down, and
        // fades to transparent.
        drawRect(
            Brush.radialGradient(
                listOf(highlight, Color.Transparent),
                center = Offset(size.width * 0.86f, size.height * 0.02f),
                radius = 0.55f * r,
            ),
        )
        // The glow is centred on the bottom edge, 10% across from the left, so it lights the
        // lower-left area.
        drawRect(
            Brush.radialGradient(
                listOf(glow, Color.Transparent),
                center = Offset(size.width * 0.1f, size.height),
                radius = r * 0.6f,
            ),
        )
        // Top sheen line
        drawRect(Color(0x1AFFFFFF), size = Size(size.width, 1.dp.toPx()))
    }
    .border(1.dp, Brush.verticalGradient(listOf(border, border.copy(alpha = border.alpha * 0.4f))), shape)

/** Scales down while pressed and calls [onClick] on tap. */
fun Modifier.springPress(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // The pressed flag is local to this composed instance. Each element that uses the modifier
    // keeps its own press state and animation.
    var pressed by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the gesture coroutine, which restarts only when enabled changes,
    // always call the latest onClick without restarting on each recomposition.
    val currentOnClick by rememberUpdatedState(onClick)
    // The target is 0.955 while pressed and 1 otherwise. A damping ratio of 0.5 makes the spring
    // overshoot a little on release.
    val scale by animateFloatAsState(
        if (pressed) 0.955f else 1f,
        spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMedium),
        label = "springPress",
    )
    // graphicsLayer scales about the element's centre by default and leaves its layout size
    // unchanged, so nearby items do not move.
    graphicsLayer { scaleX = scale; scaleY = scale }
        .pointerInput(enabled) {
            // When disabled, the block returns at once, so there is neither press feedback nor a
            // tap. Because pointerInput is keyed on enabled, toggling it restarts the block.
            if (!enabled) return@pointerInput
            // tryAwaitRelease suspends until the pointer is released or the gesture is cancelled,
            // and pressed is reset in both cases. onTap fires only for a completed tap.
            detectTapGestures(
                onPress = {
                    pressed = true
                    tryAwaitRelease()
                    pressed = false
                },
                onTap = { currentOnClick() },
            )
        }
}

/** Fades and slides content in, staggered by [index]. */
@Composable
fun Reveal(index: Int = 0, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The on flag switches after index × 55 ms, so index 4 waits 220 ms. LaunchedEffect(Unit) runs
    // only once while the item stays composed, so a later change of index does not delay it again.
    var on by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(index * 55L)
        on = true
    }
    val progress by animateFloatAsState(
        if (on) 1f else 0f,
        spring(dampingRatio = 0.85f, stiffness = 240f),
        label = "reveal",
    )
    Box(
        modifier.graphicsLayer {
            alpha = progress
            // Content starts 30dp lower and transparent, then settles at no offset and full
            // opacity. At progress 0.5 it sits 15dp down at alpha 0.5.
            translationY = (1f - progress) * 30.dp.toPx()
        },
    ) {
        content()
    }
}

/**
 * Path data strings are converted to a Path here. The lazy properties below call this on first use
 * and then share the result with every draw.
 */
private fun sitePath(d: String): Path = PathParser().parsePathString(d).toPath()

// Star in a 24-unit viewBox.
private val siteStarPath: Path by lazy {
    sitePath("M12 2.6l2.7 5.9 6.4.7-4.8 4.3 1.3 6.3L12 17l-5.6 3.1 1.3-6.3L2.9 9.2l6.4-.7z")
}
// Heart paths in an 80x74 viewBox.
private val heartAmbientPath: Path by lazy {
    sitePath("M40 68.5C38.4 67.4 10.2 47.7 10.2 24C10.2 12.1 18.9 5.8 28.2 5.8C33.4 5.8 37.7 8.2 40 11.9C42.3 8.2 46.6 5.8 51.8 5.8C61.1 5.8 69.8 12.1 69.8 24C69.8 47.7 41.6 67.4 40 68.5Z")
}
private val heartBodyPath: Path by lazy {
    sitePath("M40 66C38.8 65.1 12.3 46.5 12.3 24.1C12.3 13.9 19.7 8.2 28.2 8.2C33.3 8.2 37.6 10.9 39.8 15.1C40 15.4 40.1 15.4 40.2 15.1C42.4 10.9 46.7 8.2 51.8 8.2C60.3 8.2 67.7 13.9 67.7 24.1C67.7 46.5 41.2 65.1 40 66Z")
}
private val heartGlossPath: Path by lazy {
    sitePath("M23.4 15.9C19 18.4 17.1 22.7 17.8 27.6C18.2 30 20.7 30.7 22 28.6C24 25.2 26.9 22.5 30.8 20.7C33.5 19.4 32.6 15.5 29.5 15.1C27.2 14.9 25.2 15 23.4 15.9Z")
}
// Thumbs-up in a 24-unit viewBox.
private val thumbUpPath: Path by lazy {
    sitePath("M2.2 10.6C2.2 10.05 2.65 9.6 3.2 9.6L5.6 9.6C6.15 9.6 6.6 10.05 6.6 10.6L6.6 19.9C6.6 20.45 6.15 20.9 5.6 20.9L3.2 20.9C2.65 20.9 2.2 20.45 2.2 19.9ZM8.4 10.3L12.9 3.75C13.35 3.1 14.25 2.95 14.85 3.45C15.4 3.9 15.6 4.65 15.4 5.35L14.45 9.05L19.45 9.05C20.85 9.05 21.85 10.35 21.55 11.7L20.1 18.85C19.85 20.05 18.8 20.9 17.6 20.9L9.9 20.9C9.05 20.9 8.4 20.25 8.4 19.4Z")
}

/** Star glyph, filled with [brush] when given, otherwise with [color]. */
@Composable
fun SiteStar(size: Dp, color: Color = Color.White, brush: Brush? = null, alpha: Float = 1f) {
    Canvas(Modifier.size(size)) {
        // The factor maps the 24-unit viewBox onto the canvas's smaller side, so a 48px canvas
        // gives s = 2. With the pivot at zero, a non-square canvas leaves the star in the top-left
        // area.
        val s = this.size.minDimension / 24f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // A non-null brush takes precedence, and color is then ignored.
            if (brush != null) {
                drawPath(siteStarPath, brush, alpha)
            } else {
                drawPath(siteStarPath, color, alpha)
            }
        }
    }
}

/**
 * Draws a bookmark outline with a notch at the bottom centre and a plus mark at 39% of the height.
 * Every coordinate is a fraction of the canvas, and the stroke is 10.5% of the width.
 */
@Composable
fun BookmarkPlusGlyph(size: Dp = 24.dp, color: Color = FpTheme.accentText) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val stroke = w * 0.105f
        val path = Path().apply {
            moveTo(w * 0.27f, h * 0.15f)
            lineTo(w * 0.73f, h * 0.15f)
            lineTo(w * 0.73f, h * 0.85f)
            lineTo(w * 0.50f, h * 0.66f)
            lineTo(w * 0.27f, h * 0.85f)
            close()
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // Each arm of the plus extends 13% of the width either side of centre, so the plus is 26%
        // of the width across.
        val plus = w * 0.13f
        drawLine(color, Offset(w * 0.50f - plus, h * 0.39f), Offset(w * 0.50f + plus, h * 0.39f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.50f, h * 0.39f - plus), Offset(w * 0.50f, h * 0.39f + plus), stroke, StrokeCap.Round)
    }
}

/**
 * Draws three nodes, two on the right and one at the left middle, with lines from the left node to
 * each right node. The lines are drawn first so that the circles cover their ends.
 */
@Composable
fun ShareNodesGlyph(size: Dp = 24.dp, color: Color = Color(0xFFB6F0C8)) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val stroke = w * 0.08f
        val n1 = Offset(w * 0.73f, h * 0.20f)
        val n2 = Offset(w * 0.26f, h * 0.50f)
        val n3 = Offset(w * 0.73f, h * 0.80f)
        drawLine(color.copy(alpha = 0.82f), n2, n1, stroke, StrokeCap.Round)
        drawLine(color.copy(alpha = 0.82f), n2, n3, stroke, StrokeCap.Round)
        val r = w * 0.125f
        drawCircle(color, r, n1)
        drawCircle(color, r, n2)
        drawCircle(color, r, n3)
    }
}

/**
 * Draws an upper half-arc as the shackle, sweeping clockwise from 180° through the top, and a
 * filled rounded body plate that starts 42% down.
 */
@Composable
fun LockGlyph(size: Dp = 14.dp, color: Color = Color(0xFFFFD9A8)) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Shackle
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.28f, h * 0.06f),
            size = androidx.compose.ui.geometry.Size(w * 0.44f, h * 0.50f),
            style = Stroke(width = w * 0.11f, cap = StrokeCap.Round),
        )
        // Body plate
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.14f, h * 0.42f),
            size = androidx.compose.ui.geometry.Size(w * 0.72f, h * 0.50f),
            cornerRadius = CornerRadius(w * 0.16f),
        )
    }
}

/**
 * Draws an oval eye outline with a filled pupil at the canvas centre. The stroke and pupil radius
 * are fractions of the width.
 */
@Composable
fun EyeGlyph(size: Dp = 14.dp, color: Color = FpTheme.textSoft) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Eye outline
        drawOval(
            color = color,
            topLeft = Offset(w * 0.05f, h * 0.27f),
            size = androidx.compose.ui.geometry.Size(w * 0.90f, h * 0.46f),
            style = Stroke(width = w * 0.09f),
        )
        drawCircle(color = color, radius = w * 0.12f, center = center)
    }
}

/**
 * Draws a single filled five-point polygon with coordinates given as fractions of the canvas, and
 * no stroke.
 */
@Composable
fun PlaneGlyph(size: Dp = 14.dp, color: Color = Color.White) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val path = Path().apply {
            moveTo(w * 0.92f, h * 0.10f)
            lineTo(w * 0.08f, h * 0.46f)
            lineTo(w * 0.40f, h * 0.58f)
            lineTo(w * 0.50f, h * 0.90f)
            lineTo(w * 0.66f, h * 0.62f)
            close()
        }
        drawPath(path, color)
    }
}

/** Thumbs-up icon that pops when it becomes active; solid white when active, outlined otherwise. */
@Composable
fun ThumbIcon(active: Boolean, size: Dp, modifier: Modifier = Modifier) {
    // pop is remembered per instance. It is keyed only on active, so only a change to active, or
    // first composition while active, runs the effect.
    val pop = remember { Animatable(1f) }
    // When active is true, including the first composition, the scale snaps to 0.72 and springs
    // back to 1 with overshoot. Becoming inactive does nothing, so the scale stays at 1.
    LaunchedEffect(active) {
        if (active) {
            pop.snapTo(0.72f)
            pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMedium))
        }
    }
    // pop.value is read inside the graphicsLayer block, so the pop updates the layer while the
    // animation runs, without recomposing the Canvas.
    Canvas(modifier.size(size).graphicsLayer { scaleX = pop.value; scaleY = pop.value }) {
        val s = this.size.minDimension / 24f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // The active state draws a solid fill with a translucent outline. The inactive state
            // draws a faint fill with a near-opaque, thicker outline. Stroke widths are in viewBox
            // units, so they scale with s.
            if (active) {
                drawPath(thumbUpPath, Color.White)
                drawPath(
                    thumbUpPath,
                    Color.White.copy(alpha = 0.55f),
                    style = Stroke(width = 1.2f, join = StrokeJoin.Round),
                )
            } else {
                drawPath(thumbUpPath, Color.White.copy(alpha = 0.12f))
                drawPath(
                    thumbUpPath,
                    Color.White.copy(alpha = 0.9f),
                    style = Stroke(width = 1.6f, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/** Heart icon that pops when it becomes active. */
@Composable
fun HeartIcon(active: Boolean, size: Dp, modifier: Modifier = Modifier) {
    val pop = remember { Animatable(1f) }
    LaunchedEffect(active) {
        if (active) {
            pop.snapTo(0.68f)
            pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMedium))
        }
    }
    Canvas(modifier.size(size).graphicsLayer { scaleX = pop.value; scaleY = pop.value }) {
        // Inside this Canvas, the name size is the Dp parameter and this.size is the canvas. Both
        // terms therefore use the same pixel length, and s works out to that length divided by 80.
        // For example, 80px gives s = 1.
        val s = min(size.toPx() / 80f, size.toPx() / 74f)  // 80x74 viewBox
        val ox = (this.size.width - 80f * s) / 2f
        // At s = 1 on an 80px canvas, ox is 0 and oy is (80 − 74) / 2 = 3, so the 80×74 box is
        // centred vertically.
        val oy = (this.size.height - 74f * s) / 2f
        // The translate is applied before the scale about the origin, so the offsets stay in
        // pixels while the paths are drawn in viewBox units.
        withTransform({ translate(ox, oy); scale(s, s, pivot = Offset.Zero) }) {
            // Ambient
            drawPath(heartAmbientPath, Color.White.copy(alpha = 0.10f))
            if (active) {
                // The active state fills the body with a vertical gradient built from
                // FpColor.heartGradient, then draws an outline and the gloss highlight on top of
                // it.
                drawPath(heartBodyPath, Brush.verticalGradient(FpColor.heartGradient))
                drawPath(heartBodyPath, Color.White.copy(alpha = 0.50f), style = Stroke(width = 1.1f, join = StrokeJoin.Round))
                drawPath(heartGlossPath, Color.White.copy(alpha = 0.34f))
            } else {
                drawPath(heartBodyPath, Color.White.copy(alpha = 0.14f))
                drawPath(heartBodyPath, Color.White.copy(alpha = 0.85f), style = Stroke(width = 2f, join = StrokeJoin.Round))
            }
        }
    }
}

/** Pill chip with a thumbs-up icon and the like count. */
@Composable
fun ListLikeChip(
    active: Boolean,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) means 50% corners, which makes a pill. Background, border and text
    // colours all switch on active, and the whole chip is clickable.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (active) Color(0x33FF304F) else Color(0x14FFFFFF))
            .border(
                1.dp,
                if (active) Color(0x73FF304F) else Color(0x2EFFFFFF),
                RoundedCornerShape(50),
            )
            .clickable(onClick = onClick)
            .padding(start = 7.dp, top = 4.dp, end = 9.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Reusing ThumbIcon means that switching active to true makes the icon pop inside the
        // chip.
        ThumbIcon(active = active, size = 15.dp)
        Text(
            faDigits(count),
            color = if (active) Color(0xFFFF8FA0) else Color(0xD6FFFFFF),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Compact heart count, e.g. 1.2K or 3.4M. */
fun heartCount(v: Int) = when {
    // Values of a million or more get one decimal and M, so 1_234_567 becomes "1.2M".
    // String.format uses the default locale, so the decimal separator can vary.
    v >= 1_000_000 -> "%.1fM".format(v / 1_000_000f)
    // 1500 becomes "1.5K" and exactly 1000 becomes "1.0K". Values below 1000, including negatives,
    // are returned as plain digits.
    v >= 1000 -> "%.1fK".format(v / 1000f)
    else -> v.toString()
}

/**
 * Lays out a row with a gradient accent bar, a single-line title and an optional count, then any
 * trailing content.
 */
@Composable
fun SectionHeader(title: String, count: Int? = null, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Accent bar
        Box(
            Modifier.size(4.dp, 17.dp).clip(RoundedCornerShape(2.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86)))),
        )
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The count is shown only when it is present and positive, so null and 0 both hide it.
        if (count != null && count > 0) {
            Spacer(Modifier.width(7.dp))
            Text(faDigits(count), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The weighted spacer takes the remaining width and pushes trailing content to the right
        // edge.
        if (trailing != null) { Spacer(Modifier.weight(1f)); trailing() }
    }
}

/** 1dp divider inset by [inset] on both sides. */
@Composable
fun HairLine(modifier: Modifier = Modifier, inset: Dp = 16.dp) {
    // The padding is applied before height and background, so the inset sits outside the coloured
    // strip. Reversing this order would paint the line across the full width.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = inset)
            .height(1.dp)
            .background(FpTheme.surface2),
    )
}

/**
 * Rail depth effect: the item at the viewport center has scale 1 / opacity 1;
 * items toward the edges go to scale 0.93 / opacity 0.8 and shift down by 5dp.
 */
fun Modifier.railDepth(state: LazyListState, index: Int): Modifier = graphicsLayer {
    // The effect reads scroll state inside the layer block, so scrolling updates it without
    // recomposition. If the item is not yet among the visible items, the layer keeps its defaults.
    val info = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return@graphicsLayer
    // The viewport length is clamped to at least 1 so the division below can never be by zero.
    val viewport = state.layoutInfo.let { max(it.viewportEndOffset - it.viewportStartOffset, 1) }.toFloat()
    val center = info.offset + info.size / 2f
    val dist = abs(center - (state.layoutInfo.viewportStartOffset + viewport / 2f))
    // k is 1 at the viewport centre and falls to 0 at half the viewport length from it. For
    // example, with a viewport of 1000 starting at 0, an item centred at 750 gets k = 0.5, which
    // gives scale 0.965, alpha 0.9 and a 2.5dp shift.
    val k = max(0f, 1f - dist / (viewport / 2f)).coerceIn(0f, 1f)
    scaleX = 0.93f + 0.07f * k
    scaleY = 0.93f + 0.07f * k
    alpha = 0.8f + 0.2f * k
    translationY = (1f - k) * 5.dp.toPx()
}

/** Poster rail; with 4 or more items it repeats the list and starts in the middle so it scrolls endlessly. */
@Composable
fun InfinitePosterRail(title: String, items: List<MovieCard>, onMovie: (String) -> Unit) {
    // An empty list renders nothing, not even the header.
    if (items.isEmpty()) return
    Column(Modifier.padding(vertical = 10.dp)) {
        SectionHeader(title)
        Spacer(Modifier.height(10.dp))
        // With fewer than four items, the row shows the list once. Combining index and id in the
        // key keeps keys unique even if the same id appears twice.
        if (items.size < 4) {
            val state = rememberLazyListState()
            val hint = rememberRailHint(state)
            LazyRow(
                Modifier.railHintWatch(hint),
                state = state,
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                itemsIndexed(items, key = { i, m -> "$i-${m.id}" }) { i, m ->
                    Box(modifier = Modifier.railHintCard(hint, i), contentAlignment = Alignment.TopStart) {
                        PosterCard(m, onClick = { onMovie(m.slug) })
                    }
                }
            }
        } else {
            val n = items.size
            // The row has n × 600 slots and starts halfway through. For n = 7 that is 4200 slots,
            // starting at index 2100 = 7 × 300, so the row opens on items[0]. Scrolling stops
            // after 2100 slots in either direction.
            val mid = n * 600 / 2
            // remember(n) keeps the start index stable across recompositions. It changes only when
            // the item count changes.
            val base = remember(n) { mid - (mid % n) }
            val state = rememberLazyListState(initialFirstVisibleItemIndex = base)
            val hint = rememberRailHint(state)
            LazyRow(
                Modifier.railHintWatch(hint),
                state = state,
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Slots have no key, so they are identified by position. idx % n maps each slot
                // back to a movie in order.
                items(n * 600) { idx ->
                    val m = items[idx % n]
                    // Hint and depth take the unwrapped idx, so effects track the rail position
                    // rather than the repeated movie.
                    Box(
                        modifier = Modifier.railHintCard(hint, idx).railDepth(state, idx),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Taps pass the movie's slug, not its id, to onMovie.
                        PosterCard(m, onClick = { onMovie(m.slug) })
                    }
                }
            }
        }
    }
}
