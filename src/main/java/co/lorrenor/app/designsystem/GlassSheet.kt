/*
 * Lets screens show bottom sheets that slide up from the bottom, are dismissed by back, a tap on
 * the veil or a downward drag on the header, and can be drawn either inline or in a shared host
 * layer. SolidSheet copies its current parameters into a remembered SheetEntry after each
 * composition and adds it to the host's entries while it is composed. SheetHostLayer draws those
 * entries through SheetFrame, which owns the rise and pull animations. FloatingGlassSheet instead
 * drives AnimatedVisibility from one MutableTransitionState and calls onClose only after the exit
 * animation has finished.
 */
package co.lorrenor.app.designsystem

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.lorrenor.app.designsystem.glass.GlassStyles
import co.lorrenor.app.designsystem.glass.LocalGlassBackdrop
import co.lorrenor.app.designsystem.glass.LocalGlassInside
import co.lorrenor.app.designsystem.glass.liquidGlass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * remember keeps one SheetHost per call site across recompositions, so sheets registered with it
 * are not lost when this caller recomposes.
 */
@Composable
fun rememberSheetHost(): SheetHost = remember { SheetHost() }

/** Renders every sheet registered with [host], keeping the glass backdrop of this layer. */
@Composable
fun SheetHostLayer(host: SheetHost) {
    // Read here so that the host layer's own backdrop and inside values are provided last,
    // overriding whatever the sheet's captured call-site locals hold for the same keys.
    val backdrop = LocalGlassBackdrop.current
    val inside = LocalGlassInside.current
    // key(e) ties each SheetFrame's remembered animations to its entry, so removing an earlier
    // entry does not hand its state to a later one.
    for (e in host.entries) key(e) {
        // An entry is skipped until its first SideEffect has filled in locals.
        val locals = e.locals
        if (locals != null) CompositionLocalProvider(locals) {
            CompositionLocalProvider(LocalGlassBackdrop provides backdrop, LocalGlassInside provides inside) {
                SheetFrame(
                    title = e.title,
                    onClose = e.onClose,
                    heightFraction = e.heightFraction,
                    content = e.content,
                )
            }
        }
    }
}

/** A bottom-anchored sheet on a translucent dark veil. */
@Composable
fun SolidSheet(
    title: String,
    onClose: () -> Unit,
    heightFraction: Float = 0.75f,
    content: @Composable () -> Unit,
) {
    RegisterSheet()
    val host = LocalSheetHost.current
    // With no host provided (LocalSheetHost defaults to null), the sheet is drawn inline at the
    // call site instead.
    if (host == null) {
        SheetFrame(title, onClose, heightFraction, content); return
    }
    // Captured so the host can render the content with the caller's theme and other locals rather
    // than those at the host's position.
    val locals = currentCompositionLocalContext
    val entry = remember { SheetEntry() }
    // SideEffect runs only after a composition succeeds, so the entry always holds the parameters
    // of the latest applied composition.
    SideEffect {
        entry.locals = locals
        entry.title = title
        entry.onClose = onClose
        entry.heightFraction = heightFraction
        entry.content = content
    }
    // Keyed on host and entry: if the host changes, the entry is removed from the old host's list
    // and added to the new one; leaving composition removes it.
    DisposableEffect(host, entry) {
        host.entries.add(entry)
        onDispose { host.entries.remove(entry) }
    }
}

@Composable
internal fun SheetFrame(title: String, onClose: () -> Unit, heightFraction: Float, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val rise = remember { Animatable(0f) }
    val pull = remember { Animatable(0f) }
    val closing = remember { mutableStateOf(false) }
    val currentOnClose = rememberUpdatedState(onClose)
    // Starts at 0 and springs to 1 on first composition, driving both the veil alpha and the
    // slide-up.
    LaunchedEffect(Unit) { rise.animateTo(1f, spring(dampingRatio = 0.86f, stiffness = 420f)) }
    val close = {
        if (!closing.value) {
            closing.value = true
            scope.launch {
                // Plays the drop-out animation with a fast ease-in, then calls onClose; after a
                // short delay resets pull, turns closing off and springs rise back to 1f.
                rise.animateTo(0f, tween(durationMillis = 190, easing = FastOutLinearInEasing))
                // If the caller keeps this frame composed after onClose, the reset below makes the
                // sheet rise back into view.
                currentOnClose.value()
                delay(120L)
                pull.snapTo(0f)
                closing.value = false
                rise.animateTo(1f, spring(dampingRatio = 0.86f, stiffness = 420f))
            }
        }
    }
    BackHandler(enabled = true, onBack = close)
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = rise.value.coerceIn(0f, 1f) }
                .background(Veil)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = close),
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(heightFraction)
                .graphicsLayer {
                    // Opening moves by the full height, while closing moves by only 35 percent of
                    // it as the veil fades. For example, with a height of 1000 px, rise 0.5 while
                    // opening gives 500 px, and rise 0 while closing gives 350 px, plus any pull.
                    translationY = (1f - rise.value) * size.height * (if (closing.value) 0.35f else 1f) + pull.value
                }
                .liquidGlass(GlassStyles.thickSheet, SheetShape)
                .pointerInput(Unit) { detectTapGestures(onTap = { }) } // eat taps
                .navigationBarsPadding(),
        ) {
            // Only the header gets the drag modifier, so scrolling or dragging inside the content
            // never pulls the sheet.
            SheetHeader(title, close, Modifier.sheetPull(pull, scope, close))
            // weight(1f) gives the content all the height left between the header and the bottom
            // spacer.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
            Spacer(Modifier.size(6.dp))
        }
    }
}

private val Veil = Color(0x8005070C)
private val SheetShape = RoundedCornerShape(topStart = FpRadius.lg, topEnd = FpRadius.lg)
/**
 * A static local, so providing a different host recomposes the whole subtree beneath it rather
 * than only its readers.
 */
val LocalSheetHost = staticCompositionLocalOf<SheetHost?> { null }

// Drag down to dismiss: closes past PullToClose or on a fast downward flick, otherwise springs back.
private fun Modifier.sheetPull(pull: Animatable<Float, *>, scope: CoroutineScope, close: () -> Unit): Modifier = pointerInput(pull) {
    // Reset at each drag start, so the flick velocity covers only the current gesture.
    val velocity = VelocityTracker()
    detectVerticalDragGestures(
        onDragStart = { velocity.resetTracking() },
        // The pull never goes below zero: value 10 and dy -25 gives 0, not -15.
        onVerticalDrag = { change, dy -> velocity.addPosition(change.uptimeMillis, change.position); change.consume(); scope.launch { pull.snapTo((pull.value + dy).coerceAtLeast(0f)) } },
        onDragEnd = {
            val flicked = velocity.calculateVelocity().y > FlickToClose.toPx()
            if (pull.value > PullToClose.toPx() || flicked) close() else scope.launch { pull.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 500f)) }
        },
        // Uses the default animation spec, unlike the tuned spring above.
        onDragCancel = { scope.launch { pull.animateTo(0f) } },
    )
}

private val PullToClose = 96.dp
private val FlickToClose = 1000.dp

@Composable
fun FloatingGlassSheet(
    title: String, onClose: () -> Unit, heightFraction: Float = 0.82f, content: @Composable () -> Unit,
) {
    // The state starts false with a target of true, so the enter animations play on first
    // composition.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // Fires when either state changes and calls onClose only once the exit has finished, that is,
    // when both target and current are false.
    LaunchedEffect(visible.currentState, visible.targetState) { if (!visible.targetState && !visible.currentState) onClose() }
    // Both AnimatedVisibility blocks share this state, so one dismiss fades the veil and slides
    // the panel out together.
    val dismiss: () -> Unit = { visible.targetState = false }
    BackHandler(enabled = true, onBack = dismiss)
    val scope = rememberCoroutineScope()
    val pull = remember { Animatable(0f) }
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(visibleState = visible, enter = fadeIn(), exit = fadeOut()) {
            val veil = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Veil)
                    .clickable(interactionSource = veil, indication = null, onClick = dismiss),
            )
        }
        AnimatedVisibility(
            visibleState = visible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(spring(dampingRatio = 0.86f, stiffness = 420f)) { it },
            exit = slideOutVertically(tween(220)) { it },
        ) {
            Column(
                Modifier.fillMaxWidth().fillMaxHeight(heightFraction)
                    .graphicsLayer { translationY = pull.value }
                    .liquidGlass(GlassStyles.thickSheet, SheetShape)
                    .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                    .navigationBarsPadding(),
            ) {
                SheetHeader(title, dismiss, Modifier.sheetPull(pull, scope, dismiss))
                content()
            }
        }
    }
}

@Composable
private fun ColumnScope.SheetHeader(title: String, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied to the whole header, including the handle bar, so a drag
    // anywhere in it pulls the sheet.
    Column(Modifier.fillMaxWidth().then(modifier)) {
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), Alignment.Center) {
            Box(Modifier.size(38.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.22f)))
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            SheetTitle(title)
            IconButton(onClick = onClose) { SheetCloseIcon() }
        }
        Spacer(Modifier.size(4.dp))
    }
}

@Composable
private fun RowScope.SheetTitle(title: String) {
    // weight(1f) lets the title take the width left beside the close button, and ellipsis keeps
    // long titles on one line.
    Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun SheetCloseIcon() {
    // The content description gives the icon-only button an accessible label.
    Icon(Icons.Rounded.Close, contentDescription = "بستن", tint = FpTheme.textSoft)
}
