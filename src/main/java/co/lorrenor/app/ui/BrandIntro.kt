package co.lorrenor.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import co.lorrenor.app.designsystem.glass.systemAnimationsOn

/**
 * The brand opening: the mark flies in from the handed-off avatar centre (or
 * fades in at the screen centre) and morphs into the fourth glyph of the
 * wordmark, the other letters rise in around it, a shine sweeps the word, and
 * once [ready] has held for two frames past [SETTLED_MS] the whole thing
 * dissolves over [EXIT_MS] before [onFinished] runs.
 *
 * While the handed-off avatar centre is pending ([SplashHandoff.awaiting]) the
 * clock waits, at most [HANDOFF_WAIT_MS] from the first frame. Timing runs on
 * an elapsed clock ([IntroClock.now]) advanced per frame and capped at
 * [MAX_STEP_MS], so a long frame cannot jump past the hold. Everything
 * animated is read while drawing.
 */
@Composable
fun BrandIntro(
    ready: Boolean,
    handoff: SplashHandoff?,
    onFinished: () -> Unit,
) {
    // The effect is launched once, so ready is read through this State to see its latest value.
    val readyNow = rememberUpdatedState(ready)
    val finish by rememberUpdatedState(onFinished)
    val motion = remember { systemAnimationsOn() }
    val clock = remember { IntroClock() }
    LaunchedEffect(Unit) {
        // The first frame only sets the baseline and never advances the clock.
        var last = withFrameMillis { it }
        val firstFrame = last
        // Hold the clock while the avatar centre is pending or has just arrived.
        var waiting = handoff != null && (handoff.awaiting || handoff.mark != null)
        var stable = 0
        var started = false
        while (true) {
            val frame = withFrameMillis { it }
            val dt = (frame - last).toFloat()
            last = frame
            if (waiting) {
                val mark = handoff?.mark
                // The first frame after the centre arrives only records it and skips the clock, so
                // one frame is drawn at now 0 at the avatar position; the next frame takes the
                // else branch and ends the wait.
                if (mark != null && !started) {
                    // Start at the handed-off centre: the first animated frame
                    // draws where the avatar sits.
                    clock.start = mark
                    started = true
                } else if (mark == null) {
                    // With no centre yet, the wait ends once the handoff stops awaiting or
                    // HANDOFF_WAIT_MS has passed since the first frame, and the mark then starts
                    // at the screen centre.
                    if (handoff?.awaiting != true || frame - firstFrame > HANDOFF_WAIT_MS) waiting = false
                } else {
                    waiting = false
                }
                if (waiting) continue
            }
            // This runs on every frame that gets past the wait.
            handoff?.release()
            // Without motion the clock jumps straight to SETTLED_MS, and the exit check below
            // finishes on the first ready pair with no dissolve.
            clock.now.floatValue = if (motion) clock.now.floatValue + dt.coerceAtMost(MAX_STEP_MS) else SETTLED_MS
            val now = clock.now.floatValue
            // Require two consecutive ready frames and hold for SETTLED_MS,
            // then dissolve for EXIT_MS.
            stable = if (readyNow.value) stable + 1 else 0
            // A negative exitAt means not yet exiting, so the exit time is only ever set once.
            if (clock.exitAt.floatValue < 0f && stable >= 2 && now >= SETTLED_MS) clock.exitAt.floatValue = now
            val exiting = clock.exitAt.floatValue
            if (exiting >= 0f && (!motion || now - exiting >= EXIT_MS)) {
                finish()
                return@LaunchedEffect
            }
        }
    }
    val markPath = remember {
        parse("M342.77 810.33C311.03 808.07 282.5 783.66 275.52 752.64C273.08 741.79 273.88 730.48 273.88 719.44C273.88 703.06 273.88 686.68 273.88 670.3C273.88 616.29 273.88 562.28 273.88 508.27C273.88 468.89 273.88 429.51 273.88 390.14C273.88 361.82 272.02 333.76 283.23 307.06C287.65 296.53 293.62 286.49 300.81 277.63C324.18 248.82 358.33 233.63 394.82 230.85C405.15 230.06 415.8 230.77 426.17 230.77C444.29 230.77 462.41 230.77 480.53 230.77C513.77 230.77 549.87 228.35 582.66 232.93C624.54 238.78 666.05 256.41 697.24 285.4C793.3 374.65 787.84 536.16 681.24 614.77C646.22 640.6 604.43 653.92 561.19 656.01C527.96 657.61 481.37 649.02 452.93 667.78C438.42 677.36 427.23 693.79 425.55 711.34C424.29 724.52 426.36 737.69 424.01 750.84C419.28 777.34 397.13 800.29 371.44 807.54C362.1 810.18 352.45 811.58 342.77 810.33ZM426.16 607.31C427.09 607.24 445.93 593.26 449.19 591.3C471.52 577.88 493.89 564.51 516.28 551.18C546.42 533.23 576.49 515.11 606.84 497.5C621.58 488.95 637.36 482.08 640.12 463.38C643.25 442.11 620.23 432.69 605.39 424.22C570.39 404.24 535.5 384.03 500.55 363.94C484.85 354.92 467.79 341.83 448.69 348.02C422.35 356.57 425.44 378.85 425.44 401.06C425.44 450.58 425.44 500.1 425.44 549.61C425.44 563.21 425.44 576.81 425.44 590.41C425.44 595.08 423.91 603.22 426.16 607.31ZM314.71 415.91C320.04 420.2 347.03 420.96 351.74 415.67C355.59 411.34 354.24 403.82 354.24 398.49C354.24 393.53 355.14 387.43 351.16 383.66C347.06 379.78 340.31 381.02 335.14 381.02C329.72 381.02 321.33 379.44 316.55 382.38C310.6 386.04 310.91 410.71 314.71 415.91ZM314.47 490.8C315.77 492.01 317.04 492.98 318.77 493.51C323.04 494.84 342.61 494.76 347.02 493.61C349.04 493.08 350.86 491.98 352.14 490.31C355.6 485.81 354.24 478.27 354.24 472.96C354.24 468.62 355.03 463.5 352.15 459.86C348.08 454.73 340.21 456.15 334.46 456.15C328.87 456.15 320.82 454.65 316 458.02C310.75 461.69 311.04 485.83 314.47 490.8ZM314.88 566.53C319.83 570.48 347.69 571.01 351.97 566.04C355.67 561.74 354.24 554.04 354.24 548.8C354.24 544.3 355.17 538.37 351.88 534.73C347.77 530.18 340.48 531.27 335.01 531.27C329.41 531.27 321.43 529.86 316.5 533.12C314.79 534.25 313.42 535.95 312.85 537.94C311.3 543.39 311.38 562.33 314.88 566.53ZM314.66 609.89C311.13 614.5 310.81 638.88 315.6 642.65C320.51 646.51 329.1 644.94 334.92 644.94C340.25 644.94 347.74 646.16 351.72 641.72C355.05 638 354.24 632.37 354.24 627.77C354.24 622.55 355.63 614.9 352.35 610.44C351.13 608.79 349.23 607.68 347.24 607.28C342.04 606.26 324.11 606.15 319.06 607.37C317.3 607.79 316.01 608.74 314.66 609.89Z")
    }
    val wordmarkGlyphs = remember { WORDMARK_GLYPHS.map { it to parse(it.path) } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Consume every pointer event so nothing underneath gets touched.
            .pointerInput(Unit) { awaitEachGesture { do { val event = awaitPointerEvent(); event.changes.forEach { it.consume() } } while (event.changes.any { it.pressed }) } }
            .graphicsLayer { alpha = 1f - clock.exit() }
            .drawBehind {
                // The background sits under the alpha layer, so it fades out with the word.
                drawRect(Background)
                drawGlow(clock)
            }
            .semantics { contentDescription = "سینماگاه" },
    ) {
        // Offscreen compositing so the sweep's SrcAtop blends only with the drawn glyphs.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // Canvas coordinates are local; the handed-off centre is in window space.
                .onGloballyPositioned { clock.origin = it.positionInWindow() }
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) { drawIntro(clock, motion, readyNow, markPath, wordmarkGlyphs) }
    }
}

/** Where the word sits on screen, scaled from the 422.695-unit wordmark width. */
private fun DrawScope.wordFrame(): WordFrame {
    // Example: on a 400px-wide screen at density 2.75, 280dp is 770px, so the width is 288px and
    // the scale is about 0.681.
    val width = minOf(280.dp.toPx(), size.width * 0.72f)
    val scale = width / 422.695f
    return WordFrame(
        center.x - width / 2f,
        center.y - WORD_BODY_MID * scale,
        width,
        scale,
    )
}

/** The warm radial pool behind the word; only painted once letters exist. */
private fun DrawScope.drawGlow(clock: IntroClock) {
    // The glow ramps in from 230 ms to 720 ms, in step with the letters.
    val strength = smooth(LETTERS_MS, 720f, clock.now.floatValue)
    if (strength <= 0.001f) return
    val word = wordFrame()
    val cx = size.width / 2f
    val cy = word.top + word.u * WORD_BODY_MID
    val radius = word.width * 0.72f
    // Squashed vertically around the word's centre.
    val drawContext = drawContext
    // The size is restored together with the canvas, so later draws in this scope see the original
    // bounds.
    val savedSize = drawContext.size
    drawContext.canvas.save()
    try {
        // A vertical scale of 0.42 about the glow centre turns the circle into a flat ellipse.
        drawContext.transform.scale(1f, 0.42f, Offset(cx, cy))
        drawCircle(
            brush = Brush.radialGradient(
                0f to Glow.copy(alpha = 0.12f * strength),
                0.5f to Glow.copy(alpha = 0.04f * strength),
                1f to Color.Transparent,
                center = Offset(cx, cy),
                radius = radius,
            ),
            radius = radius,
            center = Offset(cx, cy),
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = savedSize
    }
}

/** All per-frame drawing, driven by [IntroClock.now] and [IntroClock.exit]. */
private fun DrawScope.drawIntro(
    clock: IntroClock,
    motion: Boolean,
    ready: State<Boolean>,
    markPath: Path,
    letters: List<Pair<WordmarkGlyph, Path>>,
) {
    val now = clock.now.floatValue
    val dissolve = clock.exit()
    val word = wordFrame()
    val unit = word.u
    val cx = center.x
    val cy = center.y
    val start = clock.start
    // The whole scene grows by 4% while it dissolves.
    val wordScale = 1f + 0.04f * dissolve
    val drawContext = drawContext
    val sizeBeforeWord = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.scale(wordScale, wordScale, Offset(cx, cy))

        // The mark travels from the handed-off centre (or the screen centre)
        // to the fourth glyph and cross-fades into it.
        val dest = letters.first { it.first.letter == 4 }
        // Travel stays at 0 for the first 40 ms and reaches 1 at 480 ms.
        val travel = SOFT.transform(((now - HOLD_MS) / TRAVEL_MS).coerceIn(0f, 1f))
        // The handed-off centre is in window space; subtracting the canvas origin brings it into
        // local coordinates.
        val sx = if (start != null) start.cx - clock.origin.x else cx
        val sy = if (start != null) start.cy - clock.origin.y else cy
        val size = lerp(start?.height ?: MARK_HEIGHT.dp.toPx(), dest.first.h * unit, travel)
        val x = lerp(sx, word.left + (dest.first.x + dest.first.w / 2f) * unit, travel)
        val y = lerp(sy, word.top + (dest.first.y + dest.first.h / 2f) * unit, travel)
        // A handed-off mark is fully visible from the start, since the avatar already occupies
        // that spot; otherwise it fades in over 160 ms.
        val reveal = if (start != null) 1f else smooth(0f, FADE_IN_MS, now)
        // The mark fades out over travel 0.45 to 1 while the glyph fades in over 0.35 to 0.9, so
        // the two overlap rather than leaving a gap.
        val morph = smooth(0.45f, 1f, travel)

        val mark = reveal * (1f - morph)
        if (mark > 0.001f) {
            // P_MARK_BOX is read as left, top, right, bottom; k maps the box height to the current
            // size and the translate puts the box centre on (x, y).
            val k = size / (P_MARK_BOX[3] - P_MARK_BOX[1])
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.apply {
                    translate(x - (P_MARK_BOX[0] + P_MARK_BOX[2]) / 2f * k, y - (P_MARK_BOX[1] + P_MARK_BOX[3]) / 2f * k)
                    scale(k, k, Offset.Zero)
                }
                drawPath(markPath, MarkBrush, mark)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = saved
            }
        }
        val wordAlpha = reveal * smooth(0.35f, 0.9f, travel)
        if (wordAlpha > 0.001f) {
            // Scaling by glyph height keeps the glyph the same size as the mark; at travel 1 the
            // size equals h * unit, so k equals unit and the translate reduces to word.left,
            // placing the glyph exactly where the static wordmark puts it.
            val k = size / dest.first.h
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.apply {
                    translate(x - (dest.first.x + dest.first.w / 2f) * k, y - (dest.first.y + dest.first.h / 2f) * k)
                    scale(k, k, Offset.Zero)
                }
                drawPath(dest.second, WordBrush, wordAlpha)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = saved
            }
        }

        // The remaining letters slide and rise into place, staggered outward
        // from the fourth glyph.
        letters.forEach { (letter, path) ->
            if (letter.letter == 4) return@forEach
            // Neighbours of the fourth glyph go first: letters 3 and 5 get order 0, letters 2 and
            // 6 order 1. For example, letter 1 starts at 230 + 2 * 34 = 298 ms and settles at 558
            // ms.
            val order = if (letter.letter < 4) 3 - letter.letter else letter.letter - 5
            val v = ease(((now - LETTERS_MS - order * STAGGER_MS) / LETTER_MS).coerceIn(0f, 1f))
            if (v <= 0.001f) return@forEach
            val cx = word.left + (letter.x + letter.w / 2f) * unit
            val cy = word.top + (letter.y + letter.h / 2f) * unit
            val side = if (letter.letter < 4) 1f else -1f
            val translateX = side * (1f - v) * 12.dp.toPx()
            val translateY = 5.dp.toPx() * (1f - v)
            val scale = 0.9f + 0.1f * v
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                // Offset and scale about the letter's pixel centre are applied before the
                // wordmark-to-pixel mapping, so the 12dp and 5dp offsets stay in screen pixels.
                drawContext.transform.apply {
                    translate(translateX, translateY)
                    scale(scale, scale, Offset(cx, cy))
                    translate(word.left, word.top)
                    scale(unit, unit, Offset.Zero)
                    this@drawIntro.drawPath(path, WordBrush, v)
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = saved
            }
        }

        // A shine sweeps across the word; SrcAtop keeps it on the drawn glyphs.
        val phase = if (motion) sweepPhase(now) else -1f
        if (phase in 0f..1f) {
            // The shine starts one reach left of the word and ends one reach right of it, so it
            // enters and leaves fully.
            val reach = word.width * 0.3f
            val x = lerp(word.left - reach, word.left + word.width + reach, smooth(0f, 1f, phase))
            drawRect(
                brush = Brush.linearGradient(
                    0f to Color.Transparent,
                    0.5f to Shine,
                    1f to Color.Transparent,
                    start = Offset(x - reach / 2f, word.top),
                    end = Offset(x + reach / 2f, word.top + 36f * unit),
                ),
                topLeft = Offset(word.left - reach, word.top - 8f * unit),
                size = Size(word.width + reach * 2f, 116f * unit),
                blendMode = BlendMode.SrcAtop,
            )
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = sizeBeforeWord
    }

    // Still not ready after SLOW_MS: a hairline under the word with a runner
    // looping every 1100 ms.
    val waiting = motion && !ready.value && dissolve == 0f && now > SLOW_MS
    if (waiting) {
        val strength = smooth(SLOW_MS, 1800f, now)
        val width = 56.dp.toPx()
        val barHeight = 2.dp.toPx()
        val barTop = word.top + unit * 116f
        val left = cx - width / 2f
        drawRoundRect(
            color = Color.White.copy(alpha = 0.1f * strength),
            topLeft = Offset(left, barTop),
            size = Size(width, barHeight),
            cornerRadius = CornerRadius(barHeight / 2f),
        )
        val runnerWidth = width * 0.4f
        // The runner enters fully left of the bar and leaves fully right every 1100 ms. With a
        // 56dp bar, it covers 56 + 22.4 = 78.4dp per loop, and the rectangle clips it to the bar.
        val progress = ((now - SLOW_MS) % 1100f) / 1100f
        val runnerLeft = left - runnerWidth + progress * (width + runnerWidth)
        drawRect(
            brush = Brush.horizontalGradient(
                0f to Color.Transparent,
                0.5f to Runner.copy(alpha = strength),
                1f to Color.Transparent,
                startX = runnerLeft,
                endX = runnerLeft + runnerWidth,
            ),
            topLeft = Offset(left, barTop),
            size = Size(width, barHeight),
        )
    }
}

/** Parse an SVG path into a Compose path (EvenOdd fill). */
private fun parse(d: String): Path =
    PathParser().parsePathString(d).toPath().apply { fillType = PathFillType.EvenOdd }

private fun smooth(edge0: Float, edge1: Float, x: Float): Float {
    // This assumes edge0 differs from edge1; the result is clamped to 0..1 before the smoothstep
    // curve.
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/** easeOutCubic, the lift-off curve for the letter rises. */
internal fun ease(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)

private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

/**
 * The sweep position: -1 before [SWEEP_MS], then 0->1 over
 * [SWEEP_DURATION_MS] for the first pass; after that each [SWEEP_EVERY_MS]
 * cycle rests at -1 for 1240 ms and ends with another 560 ms pass.
 */
fun sweepPhase(now: Float): Float {
    if (now < SWEEP_MS) return -1f
    val first = now - SWEEP_MS
    if (first <= SWEEP_DURATION_MS) return first / SWEEP_DURATION_MS
    // After the first pass, the cycle position past 1240 ms gives the phase; e.g. now 2180 gives
    // 0, now 2460 gives 0.5, and now 1500 gives -1.
    val rest = (first - SWEEP_DURATION_MS) % SWEEP_EVERY_MS - (SWEEP_DURATION_MS + 680f)
    return if (rest >= 0f) rest / SWEEP_DURATION_MS else -1f
}

/**
 * One letter of the wordmark: its number (1 to 7, the mark lands on 4), its box in wordmark
 * units (422.695 wide, the body from 2 to 86) and its outline as SVG path data in those units.
 */
class WordmarkGlyph(
    val letter: Int,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val path: String,
)

/**
 * The plain wordmark: rings and bars around a blocky P that the mark turns into, all drawn
 * from rectangles (the holes are cut by the EvenOdd fill).
 */
val WORDMARK_GLYPHS = listOf(
    WordmarkGlyph(1, 0f, 2f, 50f, 84f, "M0 2H50V86H0Z M14 16V72H36V16Z"),
    WordmarkGlyph(2, 67.95f, 2f, 22f, 84f, "M67.95 2H89.95V86H67.95Z"),
    WordmarkGlyph(3, 107.9f, 2f, 50f, 84f, "M107.9 2H157.9V86H107.9Z M121.9 16V72H143.9V16Z"),
    WordmarkGlyph(4, 175.85f, 2f, 71f, 84f, "M175.85 2H246.85V58H195.85V86H175.85Z M195.85 18V42H228.85V18Z"),
    WordmarkGlyph(5, 264.8f, 2f, 50f, 84f, "M264.8 2H314.8V86H264.8Z M278.8 16V72H300.8V16Z"),
    WordmarkGlyph(6, 332.75f, 2f, 22f, 84f, "M332.75 2H354.75V86H332.75Z"),
    WordmarkGlyph(7, 372.69f, 2f, 50f, 84f, "M372.69 2H422.69V86H372.69Z M386.69 16V72H408.69V16Z"),
)

/** Bounds of the mark path (left, top, right, bottom), in its own units. */
val P_MARK_BOX = floatArrayOf(273.75f, 230.13f, 765.45f, 810.79f)

/**
 * The mark's gradient line (start x, y, end x, y): top to bottom through the middle of
 * [P_MARK_BOX]. Declared above MarkBrush, which reads it while the file initialises.
 */
val P_MARK_GRADIENT = floatArrayOf(519.6f, 230.13f, 519.6f, 810.79f)

private val SOFT = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
const val SETTLED_MS = 600f
const val EXIT_MS = 220f

/** Longest frame the clock may advance, so a first-frame stall cannot cut the hold. */
private const val MAX_STEP_MS = 50f

/** Longest wait for the avatar handoff, counted from the first frame. */
private const val HANDOFF_WAIT_MS = 300L

/** Past this, an intro that is still not ready shows the progress runner. */
private const val SLOW_MS = 1500f
const val HOLD_MS = 40f
const val TRAVEL_MS = 440f
const val LETTERS_MS = 230f
private const val FADE_IN_MS = 160f
const val LETTER_MS = 260f
const val STAGGER_MS = 34f
private const val MARK_HEIGHT = 104f

/** Vertical centre of the word body, in wordmark units. */
private const val WORD_BODY_MID = 44f
private const val SWEEP_MS = 380f
private const val SWEEP_DURATION_MS = 560f
private const val SWEEP_EVERY_MS = 1800f
private val Background = Color(0xFF0A0C10)
private val Glow = Color(0xFFFD5628)
private val Shine = Color(0xFFFFF3E0).copy(alpha = 0.34f)
private val Runner = Color(0xFFFD7417)
private val BrandStops = arrayOf(
    0f to Color(0xFFFDAB01),
    0.2f to Color(0xFFFD8E07),
    0.4f to Color(0xFFFD7417),
    0.6f to Color(0xFFFD5628),
    0.8f to Color(0xFFFA5D4C),
    1f to Color(0xFFFC4662),
)

/** The brand gradient: vertical for the wordmark, along [P_MARK_GRADIENT] for the mark. */
private val WordBrush = Brush.verticalGradient(*BrandStops, startY = 2f, endY = 86f)
/**
 * These coordinates are in the mark path's own space, since the mark is drawn after its own scale.
 */
private val MarkBrush = Brush.linearGradient(
    *BrandStops,
    start = Offset(P_MARK_GRADIENT[0], P_MARK_GRADIENT[1]),
    end = Offset(P_MARK_GRADIENT[2], P_MARK_GRADIENT[3]),
)

