/*
 * Shared helpers and Compose pieces for the auth screens: digit conversion in both directions, a
 * painted backdrop, a centred heading and a four-step progress row. faPhone builds on faDigits.
 * enDigits reverses that mapping so Persian or Arabic-Indic digits can be handled as ASCII. The
 * composables take their colours and easing from Afx, FpTheme and fpFontFamily.
 */
package co.lorrenor.app.ui.auth

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily

/** ASCII digits of the value's text turned into Persian digits. */
internal fun faDigits(value: Any): String =
    buildString { value.toString().forEach { c -> append(if (c in '0'..'9') c + 0x6C0 else c) } }

/** A number as Persian digits inside a left-to-right isolate, so separators never flip it. */
internal fun faPhone(value: Any): String = "\u2066${faDigits(value)}\u2069"

/** ASCII 0-9 for Persian and Arabic-Indic digits; every other character is kept. */
internal fun enDigits(value: String): String = buildString {
    // Each digit is shifted by a fixed offset: Persian U+06F5 minus 0x6C0 gives '5' (U+0035), and
    // Arabic-Indic U+0665 minus 0x630 also gives '5'. The offsets differ because the two sets of
    // digits start at different code points, and the first one undoes faDigits's +0x6C0.
    value.forEach { c ->
        append(
            when (c) {
                in '\u06F0'..'\u06F9' -> c - 0x6C0
                in '\u0660'..'\u0669' -> c - 0x630
                else -> c
            },
        )
    }
}

/** The shared backdrop: two soft glows over the background colour. */
@Composable
internal fun AuthBackdrop(modifier: Modifier = Modifier) {
    // The background modifier paints before the draw block runs, so both circles are drawn over
    // the background colour.
    Canvas(modifier.fillMaxSize().background(Afx.bg)) {
        // The gradient radius equals the circle radius, so the fade ends exactly at the circle's
        // edge. With its centre 90dp from the right and 50dp down, much of this 320dp glow falls
        // outside the canvas.
        val topR = 320.dp.toPx()
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x17FF8A3C), Color(0x00FF8A3C)),
                center = Offset(size.width - 90.dp.toPx(), 50.dp.toPx()),
                radius = topR,
            ),
            radius = topR,
            center = Offset(size.width - 90.dp.toPx(), 50.dp.toPx()),
        )
        // Mirrors the first glow near the bottom-left corner, 90dp from the left and 30dp above
        // the bottom, with a larger radius.
        val botR = 350.dp.toPx()
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x13E02E8A), Color(0x00E02E8A)),
                center = Offset(90.dp.toPx(), size.height - 30.dp.toPx()),
                radius = botR,
            ),
            radius = botR,
            center = Offset(90.dp.toPx(), size.height - 30.dp.toPx()),
        )
    }
}

/**
 * A centred title above a dimmer subtitle, both in the design-system font.
 */
@Composable
internal fun AuthHeading(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            title,
            color = Afx.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            fontFamily = fpFontFamily,
            textAlign = TextAlign.Center,
        )
        Box(Modifier.height(7.dp))
        // A 27sp line height, twice the 13.5sp font size, gives wrapped subtitle lines extra room.
        Text(
            subtitle,
            color = Afx.dim,
            fontSize = 13.5.sp,
            fontFamily = fpFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 27.sp,
        )
    }
}

/** The 4 step pills of the flow; reached steps grow wide and take the gradient. */
@Composable
internal fun AuthProgress(progress: Int) {
    // Spacing the pills 7dp apart and centring them keeps the group centred while the pill widths
    // animate.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // dot counts from 0, so progress 2 activates pills 0 and 1. Progress of 0 or less leaves
        // every pill inactive, and 4 or more activates all four.
        repeat(4) { dot ->
            val active = dot < progress
            // Each pill animates its own width between 7dp and 22dp over 320ms, with a per-index
            // label.
            val width by animateDpAsState(
                targetValue = if (active) 22.dp else 7.dp,
                animationSpec = tween(320, easing = Afx.ease),
                label = "dot$dot",
            )
            // The clip comes before the background, so the fill takes the fully rounded shape. An
            // inactive 7x7dp pill shows as a circle.
            Box(
                Modifier
                    .width(width)
                    .height(7.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .then(if (active) Modifier.background(Afx.gradient) else Modifier.background(FpTheme.surface5)),
            )
        }
    }
}
