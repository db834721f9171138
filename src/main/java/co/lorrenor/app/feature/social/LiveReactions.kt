/*
 * Renders incoming live reactions either as a full-screen burst or as a top-edge chip, and offers
 * a three-column grid for picking a reaction to send. LiveReactionLayer chooses the mode. Both
 * modes key their animation state on the reaction's id, so a new reaction restarts from zero, and
 * each calls onDone after its exit so the caller can clear or advance the reaction.
 * ReactionGesture and ReactionArtImage are shared by the burst, the chip and the picker, so every
 * place that shows reaction art gets the same looping per-type motion. The picker plays a bloom on
 * the chosen tile and reports the pick only after that bloom ends.
 */
package co.lorrenor.app.feature.social

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import co.lorrenor.app.data.LiveReaction
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// MARK: - Overlay rendering
/** Remembers an image loader that can decode the SVG reaction art. */
@Composable
private fun rememberSvgLoader(): ImageLoader {
    // The context is the remember key, so the SVG-capable loader is built once per context rather
    // than on every recomposition.
    val context = LocalContext.current
    return remember(context) {
        ImageLoader.Builder(context).components { add(SvgDecoder.Factory()) }.build()
    }
}

/** One reaction's illustrated SVG at the given size. */
@Composable
fun ReactionArtImage(type: String, size: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val loader = rememberSvgLoader()
    // The request is remembered per type, so a recomposition at a different size reuses it and
    // only the modifier's size changes.
    val request = remember(type) {
        ImageRequest.Builder(context).data(ReactionArt.asset(type)).build()
    }
    AsyncImage(
        model = request,
        contentDescription = ReactionArt.label(type),
        imageLoader = loader,
        modifier = modifier.size(size)
    )
}

/** The "comes alive" half of the reaction art: each illustration keeps moving
 *  in a way that fits its type — heart perks a pulse, hello sways,
 *  fire breathes, flower drifts, laugh bobs, popcorn pops. Wraps only the SVG
 *  so text metrics and particle origins stay untouched. The same wrapper is
 *  reused for the picker grid, so every choice previews its gesture. */
@Composable
fun ReactionGesture(type: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The phase p runs linearly from 0 to 1 and restarts; one period is 760 ms for heart, 520 ms
    // for fire and 900 ms for every other type.
    val t = rememberInfiniteTransition(label = "rxGesture")
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            tween(
                when (type) { "heart" -> 760; "fire" -> 520; else -> 900 },
                easing = LinearEasing
            ),
            RepeatMode.Restart
        ),
        label = "rxPhase"
    )
    // One full sine cycle per period, ranging from -1 to 1: p = 0.25 gives 1 and p = 0.75 gives
    // -1.
    val sway = kotlin.math.sin(p * 2 * kotlin.math.PI).toFloat()
    Box(
        modifier = modifier.graphicsLayer {
            // A type that matches no branch leaves the layer untransformed, so its art stays
            // still.
            when (type) {
                "heart" -> {
                    // two quick perks then rest
                    val g = if (p < 0.14f) p / 0.14f
                        else if (p < 0.28f) 1f - (p - 0.14f) / 0.14f
                        else if (p < 0.40f) (p - 0.28f) / 0.12f * 0.6f
                        else if (p < 0.52f) 0.6f - (p - 0.40f) / 0.12f * 0.6f
                        else 0f
                    // g climbs to 1 by p = 0.14, falls back by 0.28, makes a second perk to 0.6 at
                    // 0.40, and stays at 0 from 0.52. At p = 0.34, g = 0.06 / 0.12 * 0.6 = 0.3, so
                    // the scale is 1.036.
                    val s = 1f + g * 0.12f
                    scaleX = s; scaleY = s
                }
                "hello" -> {
                    // Rotates up to 16 degrees each way around a pivot near the bottom centre.
                    rotationZ = sway * 16f
                    transformOrigin = TransformOrigin(0.5f, 0.85f)
                }
                "fire" -> {
                    // Squash and stretch anchored at the bottom edge: when it stands 6% taller it
                    // is 3% narrower.
                    scaleX = 1f - 0.03f * sway
                    scaleY = 1f + 0.06f * sway
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    rotationZ = sway * 2.5f
                }
                "flower" -> {
                    // Sways up to 8 degrees around a pivot just above the bottom edge.
                    rotationZ = sway * 8f
                    transformOrigin = TransformOrigin(0.5f, 0.95f)
                }
                "laugh" -> {
                    rotationZ = sway * 9f
                    // abs(sway) peaks twice per cycle, so the art bobs upward twice per period by
                    // up to 6 px.
                    translationY = -kotlin.math.abs(sway) * 6f
                }
                "popcorn" -> {
                    // Same double-bob pattern as laugh, with a larger 14 px lift.
                    translationY = -kotlin.math.abs(sway) * 14f
                    rotationZ = sway * 3f
                }
            }
        },
        contentAlignment = Alignment.Center
    ) { content() }
}

/** Blurs the content behind a reaction; the radius animates in and out.
 *  Blur needs API 31+, older devices skip it. */
@Composable
fun Modifier.reactionBackdrop(blurred: Boolean): Modifier {
    // The radius eases between 0 and 14 over 320 ms whenever blurred flips.
    val r by animateFloatAsState(
        if (blurred) 14f else 0f, tween(320), label = "rxBlur"
    )
    // Below 0.5 the chain is returned unchanged, so a settled unblurred state adds no blur layer;
    // below SDK 31 it is always unchanged.
    return if (r > 0.5f && Build.VERSION.SDK_INT >= 31) blur(r.dp) else this
}

@Composable
fun LiveReactionLayer(reaction: LiveReaction?, chip: Boolean, onDone: () -> Unit) {
    // A null reaction renders nothing and never calls onDone.
    val r = reaction ?: return
    if (chip) ReactionChip(r, onDone) else ReactionBurst(r, onDone)
}

/** Full-screen reaction: scrim, art reveal with particles, then an eased exit.
 *  Tap to dismiss early. */
@Composable
private fun ReactionBurst(reaction: LiveReaction, onDone: () -> Unit) {
    val type = reaction.type
    // All three progress values are recreated when the id changes, so a new reaction never
    // inherits a half-finished animation.
    val enter = remember(reaction.id) { Animatable(0f) }  // 0 → 1 act overshoot
    val sparks = remember(reaction.id) { Animatable(0f) } // 0 → 1 particles
    val leave = remember(reaction.id) { Animatable(0f) }  // 0 → 1 exit
    // Guards exit so that the timer and a tap cannot both run the exit animation or call onDone
    // twice.
    var finished by remember(reaction.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun exit() {
        if (finished) return
        finished = true
        // Runs in the composition's scope so that exit can be started from both the click handler
        // and the effect below.
        scope.launch {
            leave.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
            onDone()
        }
    }

    // The enter spring and the sparks run as parallel children. After 2600 ms exit runs whether or
    // not they have settled. Sparks finish at 1400 ms, and onDone comes about 380 ms after exit
    // starts.
    LaunchedEffect(reaction.id) {
        launch {
            enter.animateTo(
                1f,
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
            )
        }
        launch { sparks.animateTo(1f, tween(1400, easing = LinearEasing)) }
        delay(2600L)
        exit()
    }

    // fade goes from 1 to 0 during the exit. The bouncy spring can push e past 1, so e is clamped
    // wherever it feeds an alpha but left raw in scale and rotation so the overshoot stays
    // visible.
    val fade = (1f - leave.value).coerceIn(0f, 1f)
    val e = enter.value
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f * fade * e.coerceIn(0f, 1f)))
            .clickable(remember { MutableInteractionSource() }, indication = null) { exit() },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Particle ring, drawn only while the sparks animation is running.
                val colors = ReactionArt.particles(type)
                Canvas(Modifier.size(320.dp)) {
                    val s = sparks.value
                    // Nothing is drawn before the sparks start (s = 0) or after they end (s = 1).
                    if (s <= 0f || s >= 1f) return@Canvas
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val burst = 14
                    for (i in 0 until burst) {
                        // The 14 angles are evenly spaced, plus an offset of 0, 0.21 or 0.42
                        // radians depending on i % 3, which breaks up the ring.
                        val a = (i.toFloat() / burst) * (2 * Math.PI) +
                            (i % 3).toFloat() * 0.21
                        // The radius grows from 18% to 48% of the canvas's smaller side as s goes
                        // from 0 to 1, times 0.75 to 1.05 by i % 4. At s = 0.5 and i = 3 that is
                        // 0.33 * 1.05 ≈ 0.35 of the side.
                        val dist = size.minDimension * (0.18f + 0.30f * s) *
                            (0.75f + (i % 4) * 0.10f)
                        // The s * s term adds a downward droop of up to 60 px that speeds up late
                        // in the animation, like gravity.
                        val p = center + Offset(
                            (Math.cos(a) * dist).toFloat(),
                            (Math.sin(a) * dist).toFloat() + s * s * 60f
                        )
                        val alpha = (1f - s)
                        // The base radius is 7, 5.4 or 3.8 by i % 3 and shrinks to half by the
                        // end; multiplying by density scales it like dp.
                        val sz = (7f - (i % 3) * 1.6f) * (1f - 0.5f * s)
                        // Colours cycle through the particle list by index.
                        drawCircle(colors[i % colors.size].copy(alpha = alpha), sz * density, p)
                    }
                }

                ReactionGesture(type) {
                    ReactionArtImage(
                        type, 220.dp,
                        Modifier.graphicsLayer {
                            // At e = 0 the art is turned 75 degrees about Y, scaled to 0.35 and
                            // pushed 80 px down. At e = 1 it faces forward at full size. During
                            // exit it grows up to 25% and rises 60 px while fading.
                            val rot = (1f - e) * 75f
                            rotationY = rot
                            val s = (0.35f + 0.65f * e) * (1f + leave.value * 0.25f)
                            scaleX = s; scaleY = s
                            translationY = (1f - e) * 80f - leave.value * 60f
                            alpha = fade * e.coerceIn(0f, 1f)
                            // The camera distance grows with density so the Y rotation's
                            // perspective does not distort the art at large scale.
                            cameraDistance = 14f * density
                            shadowElevation = 0f
                        }
                    )
                }
            }  // Box (SVG vs particles)

            Spacer(Modifier.height(6.dp))
            // A blank display name falls back to the username.
            val name = reaction.sender.display_name.ifBlank { reaction.sender.username }
            Text(
                "$name ${ReactionArt.verb(type)}",
                color = Color.White.copy(alpha = fade * e.coerceIn(0f, 1f)),
                fontFamily = fpFontFamily,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
                style = TextStyle(
                    fontSize = 18.sp,
                    shadow = Shadow(Color.Black.copy(alpha = 0.7f), Offset(0f, 2f), 10f)
                )
            )
        }
    }
}

/** In-chat ticker: a single-line capsule that drops from the top edge, holds,
 *  and lifts away — the feed stays interactive around it. */
@Composable
private fun ReactionChip(reaction: LiveReaction, onDone: () -> Unit) {
    // Starting hidden means AnimatedVisibility sees a false-to-true change and plays the enter
    // transition.
    var visible by remember(reaction.id) { mutableStateOf(false) }
    LaunchedEffect(reaction.id) {
        visible = true
        // The chip shows for 3000 ms. The 260 ms wait after hiding outlasts the 240 ms slide and
        // 220 ms fade, so onDone comes after the chip has left the screen.
        delay(3000L)
        visible = false
        delay(260L)
        onDone()
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 10.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(200)) + slideInVertically(tween(260)) { -it },
            exit = fadeOut(tween(220)) + slideOutVertically(tween(240)) { -it }
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xE6141019))
                    .padding(start = 8.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ReactionGesture(reaction.type) {
                    ReactionArtImage(reaction.type, 26.dp)
                }
                val name = reaction.sender.display_name.ifBlank { reaction.sender.username }
                Text(
                    "$name ${ReactionArt.verb(reaction.type)}",
                    color = Color.White,
                    fontFamily = fpFontFamily,
                    fontSize = 13.sp,
                    maxLines = 1
                )
            }
        }
    }
}

// MARK: - Picker

@Composable
fun ReactionPickerGrid(onPick: (String) -> Unit) {
    // On send the tile blooms, then onPick fires.
    var sent by remember { mutableStateOf<String?>(null) }
    // One shared progress value; only the tile matching sent reads it, so the others stay at 0.
    val pop = remember { Animatable(0f) }
    // Keyed on sent, so the initial null does nothing. The first pick snaps pop to 0, blooms for
    // 460 ms and only then calls onPick.
    LaunchedEffect(sent) {
        val s = sent ?: return@LaunchedEffect
        pop.snapTo(0f)
        pop.animateTo(1f, tween(460, easing = FastOutSlowInEasing))
        onPick(s)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        // Rows of three; a shorter last row is spread out by SpaceEvenly.
        val rows = ReactionArt.TYPES.chunked(3)
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { type ->
                    val k = if (sent == type) pop.value else 0f
                    Column(
                        modifier = Modifier
                            .width(96.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .clickable(enabled = sent == null) { sent = type }
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        ReactionGesture(type) {
                            ReactionArtImage(
                                type, 62.dp,
                                Modifier.graphicsLayer {
                                    // 0.45 overshoot up + rise + shrink out
                                    val rise = if (k < 0.45f) k / 0.45f else 1f
                                    // Up to k = 0.45 the tile rises and grows from 1 to 1.45.
                                    // After that it stays lifted and shrinks by up to 0.35. At k =
                                    // 0.725, s = 1.45 - 0.5 * 0.35 = 1.275, ending at 1.10.
                                    val s = 1f + rise * 0.45f -
                                        (if (k > 0.45f) (k - 0.45f) / 0.55f * 0.35f else 0f)
                                    scaleX = s; scaleY = s
                                    // The lift is 18 dp, converted to pixels through density.
                                    translationY = -rise * 18f * density
                                    // Once a pick is made, every other tile dims to 0.35 alpha.
                                    alpha = if (sent != null && sent != type) 0.35f else 1f
                                }
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            ReactionArt.label(type),
                            color = FpTheme.textSoft,
                            fontFamily = fpFontFamily,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
