/*
 * Compose building blocks for the sign-in screens: a text input with a focus ring and a shake on
 * error, a password eye toggle, a fading feedback line, a pressable submit button with a spinner,
 * text links, a resend countdown label, a phone chip and a hint line. Callers pass in every value
 * and callback, and each composable remembers only its own animation and interaction state. Focus
 * and press flags come from MutableInteractionSource objects handed to the text field and to the
 * button's clickable. The resend label and the phone chip pass their text through faDigits and
 * faPhone before showing it.
 */
package co.lorrenor.app.ui.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily

/**
 * Shared building blocks of the login/OTP screens. Colors, shapes and easings come from [Afx];
 * the focus ring, error shake and icons are drawn by hand.
 */

/**
 * Input well. Focus adds a soft ring around the field; an error shows an error ring and border
 * plus a horizontal shake.
 */
@Composable
fun AfxField(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    ltr: Boolean = true,
    isError: Boolean = false,
    /** Changing this (with [isError] true) replays the shake. */
    errorNonce: Int = 0,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    passwordVisible: Boolean = false,
    autoFocus: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The same source goes to BasicTextField below, so focus changes reach this composable as
    // isFocused, which then picks the border, ring and background colors.
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()

    // The shake offset is held in dp and kept across recompositions; the graphicsLayer multiplies
    // it by density, so a keyframe value of 4 moves the row 4dp.
    val shakeX = remember { Animatable(0f) }
    val fieldFocus = remember { FocusRequester() }
    /** Requests focus when [autoFocus] is set; a failed request is ignored. */
    LaunchedEffect(autoFocus) {
        // The effect is keyed on autoFocus, so the request runs on first composition and again
        // only when the flag changes. It runs after composition, by which point the focusRequester
        // modifier is already attached.
        if (autoFocus) runCatching { fieldFocus.requestFocus() }
    }
    // The effect is keyed on errorNonce alone, so a new nonce replays the shake but a change to
    // isError alone does not. A nonce of 0 never shakes, and isError is read as it stood when the
    // nonce changed.
    LaunchedEffect(errorNonce) {
        if (errorNonce > 0 && isError) {
            // Snapping to 0 first makes the shake start from rest, even when an earlier shake was
            // cut off midway.
            shakeX.snapTo(0f)
            // Target and end value are both 0, so the keyframes alone shape the motion: a damped
            // left-right wobble over 400 ms that peaks at ±4dp between 180 and 240 ms.
            shakeX.animateTo(
                0f,
                keyframes {
                    durationMillis = 400
                    0f at 0
                    -1f at 60
                    3f at 120
                    -4f at 180
                    4f at 240
                    -1f at 340
                    0f at 400
                },
            )
        }
    }

    // Error wins over focus, so a focused field with an error still gets the error border and the
    // error ring.
    val borderColor = when {
        isError -> Afx.errorBorder
        isFocused -> Afx.focusBorder
        else -> Afx.wellLine
    }
    val ring = when {
        isError -> Afx.errorRing
        isFocused -> Afx.focusRing
        else -> Color.Transparent
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { translationX = shakeX.value * density }
            .drawBehind {
                // Transparent stands for no ring, so a field that is neither focused nor in error
                // skips this extra draw.
                if (ring != Color.Transparent) {
                    // a 4dp spread ring, drawn outside the border
                    val spread = 4.dp.toPx()
                    // drawBehind comes before clip in the chain, so the ring outside the bounds is
                    // not cut by the field shape. With a spread of 10 px on a 300×54 px field, the
                    // rect covers -10..310 by -10..64.
                    drawRoundRect(
                        color = ring,
                        topLeft = androidx.compose.ui.geometry.Offset(-spread, -spread),
                        size = androidx.compose.ui.geometry.Size(
                            size.width + spread * 2,
                            size.height + spread * 2,
                        ),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(20.dp.toPx()),
                    )
                }
            }
            .clip(Afx.fieldShape)
            .background(if (isFocused) Afx.wellFocus else Afx.well)
            .border(1.dp, borderColor, Afx.fieldShape)
            .defaultMinSize(minHeight = 54.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the input all the width left over after the optional trailing content.
        Box(Modifier.weight(1f)) {
            // entire input's direction follows the field's content direction
            CompositionLocalProvider(
                LocalLayoutDirection provides if (ltr) LayoutDirection.Ltr else LocalLayoutDirection.current,
            ) {
                // With ltr set, the field lays out left-to-right and left-aligns its text even on
                // a right-to-left screen. Otherwise it takes the surrounding direction and
                // right-aligns its text.
                BasicTextField(
                    value = value,
                    onValueChange = onValue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldFocus)
                        .padding(horizontal = 17.dp, vertical = 15.dp),
                    textStyle = TextStyle(
                        color = Afx.text,
                        fontSize = 16.sp,
                        fontFamily = fpFontFamily,
                        textAlign = if (ltr) TextAlign.Left else TextAlign.Right,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    singleLine = true,
                    visualTransformation = if (password && !passwordVisible) {
                        // Masking applies only while password is true and passwordVisible is
                        // false; fields that are not passwords ignore passwordVisible.
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    interactionSource = interaction,
                    cursorBrush = SolidColor(Afx.coral),
                )
                // The placeholder is composed after the field in the same Box, so it stacks on
                // top. It uses the same padding, so it lines up where typed text begins, and it is
                // removed as soon as value holds any character, spaces included.
                if (value.isEmpty()) { // placeholder overlays the field's own side
                    Text(
                        text = placeholder,
                        modifier = Modifier.padding(horizontal = 17.dp, vertical = 15.dp),
                        color = Afx.faint,
                        fontSize = 16.sp,
                        fontFamily = fpFontFamily,
                    )
                }
            }
        }
        // Trailing content, if any, runs in this Row's scope after the weighted input box and
        // takes its own width.
        trailing?.invoke(this)
    }
}

/** The password visibility eye: two lid arcs and an iris dot, with a diagonal slash while the
 *  password is hidden. */
@Composable
fun AfxEye(visible: Boolean, onToggle: () -> Unit) {
    // The eye is a 40dp touch target around a 22dp drawing; clip comes before clickable, so the
    // press ripple follows the 12dp rounded corners.
    Box(
        modifier = Modifier
            .padding(end = 6.dp)
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // Coordinates are fractions of the canvas size, so with w = h = 22 px the lid oval spans y
        // = 3.08 to y = 18.92 px.
        Canvas(modifier = Modifier.size(22.dp)) {
            val w = size.width
            val h = size.height
            val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
            val ink = Afx.text.copy(alpha = 0.55f)
            // lower and upper lids: opposite arcs of the same oval
            drawArc(
                color = ink,
                startAngle = 20f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(0f, h * 0.14f),
                size = Size(w, h * 0.72f),
                style = stroke,
            )
            // Starting at 200, which is the first arc's 20 plus 180, mirrors the lower lid's
            // 140-degree sweep. This leaves 40-degree gaps at the left and right corners, where
            // the lids meet.
            drawArc(
                color = ink,
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(0f, h * 0.14f),
                size = Size(w, h * 0.72f),
                style = stroke,
            )
            // iris
            drawCircle(
                color = ink,
                radius = w * 0.13f,
                center = Offset(w / 2f, h / 2f),
            )
            // The slash runs from lower left to upper right across the whole eye and is drawn only
            // while visible is false.
            if (!visible) {
                drawLine(
                    color = ink,
                    start = Offset(w * 0.1f, h * 0.85f),
                    end = Offset(w * 0.9f, h * 0.15f),
                    strokeWidth = 1.8.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** Feedback line — fades in and out; red = error, green = success. Collapses to nothing when
 *  the message is null or blank. */
@Composable
fun AfxNote(text: String?, ok: Boolean = false) {
    // text.orEmpty() hands Text a non-null string even while the exit fade runs after text has
    // become null.
    AnimatedVisibility(
        visible = !text.isNullOrBlank(),
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(200)),
    ) {
        Text(
            text = text.orEmpty(),
            modifier = Modifier.padding(horizontal = 6.dp),
            color = if (ok) Afx.goodText else Afx.danger,
            fontSize = 12.5.sp,
            fontFamily = fpFontFamily,
            lineHeight = 24.sp,
        )
    }
}

/**
 * Primary CTA — the gradient plate with a 0.985 press scale. While loading, the label fades and
 * slides down and a spinner shows; clicks are ignored while disabled or loading.
 */
@Composable
fun AfxCta(label: String, loading: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // This source is passed to clickable, which sends press interactions; collectIsPressedAsState
    // turns them into the pressed flag that drives the scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // On press the scale eases to 0.985, which shrinks a 360dp-wide button by 5.4dp.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = tween(200, easing = Afx.ease),
        label = "ctaScale",
    )
    // Over 200 ms the label fades to 0 and moves 8dp down when loading starts, and both reverse
    // when it ends; the shift is multiplied by density in the graphicsLayer.
    val labelAlpha by animateFloatAsState(if (loading) 0f else 1f, tween(200), label = "ctaLabel")
    val labelShift by animateFloatAsState(
        if (loading) 8f else 0f,
        tween(200, easing = Afx.ease),
        label = "ctaShift",
    )
    // Scale sits in a graphicsLayer before clip and background, so the whole plate shrinks and not
    // only its content. indication = null removes the ripple, which leaves the scale as the only
    // press feedback.
    Box(
        modifier = Modifier.fillMaxWidth()
            .height(54.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(Afx.fieldShape)
            .background(Afx.gradient)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled && !loading,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Label and spinner share the centered Box, so the spinner takes the label's spot while
        // the label fades and slides out of the way.
        Text(
            text = label,
            modifier = Modifier.graphicsLayer {
                alpha = labelAlpha
                translationY = labelShift * density
            },
            color = FpTheme.text,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = fpFontFamily,
        )
        if (loading) AfxSpinner(diameter = 20.dp, strokeWidth = 2.5.dp, FpTheme.text)
    }
}

/** Small rotating ring spinner, used inside the CTA. */
@Composable
fun AfxSpinner(diameter: Dp, strokeWidth: Dp, color: Color) {
    // The angle lives in an Animatable that the graphicsLayer reads at draw time, so the ring
    // rotates without recomposing the Canvas.
    val angle = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The animation is launched once per spinner and is cancelled when the spinner leaves
        // composition. infiniteRepeatable restarts from 0 every 700 ms at a linear rate, and since
        // 360 and 0 are the same rotation the wrap cannot be seen.
        angle.animateTo(360f, infiniteRepeatable(tween(700, easing = LinearEasing)))
    }
    Canvas(modifier = Modifier.size(diameter).graphicsLayer { rotationZ = angle.value }) {
        // A full track at 35% alpha comes first, then a quarter arc from twelve o'clock at full
        // color; the layer rotation carries the arc around the track.
        drawCircle(color = color.copy(alpha = 0.35f), style = Stroke(width = strokeWidth.toPx()))
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 90f,
            useCenter = false,
            style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round),
        )
    }
}

/** Tertiary text link — the active option gets a small chevron; the label is muted while
 *  disabled. */
@Composable
fun AfxLink(label: String, active: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Clip before clickable keeps the ripple inside the 8dp corners. Padding after clickable lies
    // inside the clickable bounds, so it makes the touch area bigger.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (enabled) Afx.dim else Afx.faint,
            fontSize = 13.5.sp,
            fontFamily = fpFontFamily,
        )
        if (active) {
            // The chevron is two round-capped lines that meet at the middle of the 8dp box's left
            // edge. It points left in either layout direction, and the Stroke object is used only
            // for its width.
            Canvas(modifier = Modifier.size(8.dp)) {
                val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
                drawLine(Afx.dim, Offset(size.width, 0f), Offset(0f, size.height / 2f), stroke.width, StrokeCap.Round)
                drawLine(Afx.dim, Offset(0f, size.height / 2f), Offset(size.width, size.height), stroke.width, StrokeCap.Round)
            }
        }
    }
}

/** Small round dot separating links in a row. */
@Composable
fun AfxLinkDot() {
    // A 999dp corner radius is larger than half the 3.5dp size, so the shape clamps into a circle.
    Box(
        modifier = Modifier.size(3.5.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(FpTheme.surface6),
    )
}

/** The "دریافت مجدد کد" resend link with the live countdown folded into its label
 *  ("دریافت مجدد تا 01:42"); muted and not clickable while counting down. */
@Composable
fun AfxResend(seconds: Int, onResend: () -> Unit) {
    // A count of zero or less turns the link on.
    val active = seconds <= 0
    val label = if (active) {
        "دریافت مجدد کد"
    } else {
        "دریافت مجدد تا ${faDigits("%02d:%02d".format(seconds / 60, seconds % 60))}"
    }
    // clickable is disabled during the countdown, so onResend can fire only once seconds reaches
    // zero or below.
    Text(
        text = label,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(enabled = active, onClick = onResend)
            .padding(horizontal = 2.dp, vertical = 5.dp),
        color = if (active) Afx.dim else Afx.faint,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = fpFontFamily,
    )
}

/** Chip showing the submitted phone number with a pen glyph; tapping it edits the number. */
@Composable
fun AfxPhoneChip(phone: String, onEdit: () -> Unit) {
    // Clip, border and background share one 999dp shape, which clamps to half the chip's height
    // and gives a full pill.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(999.dp))
            .background(Afx.well)
            .border(1.dp, Afx.wellLine, RoundedCornerShape(999.dp))
            .clickable(onClick = onEdit)
            .padding(horizontal = 15.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = faPhone(phone),
            color = Afx.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fpFontFamily,
        )
        // The pen is three round-capped strokes: a long shaft from lower left to upper right, a
        // short nib stroke at the lower end, and a crossing stroke near the upper end.
        Canvas(modifier = Modifier.size(14.dp)) {
            val ink = Afx.text.copy(alpha = 0.6f)
            val strokeWidth = 1.6.dp.toPx()
            drawLine(ink, Offset(size.width * 0.15f, size.height * 0.85f), Offset(size.width * 0.8f, size.height * 0.2f), strokeWidth, StrokeCap.Round)
            drawLine(ink, Offset(size.width * 0.15f, size.height * 0.85f), Offset(size.width * 0.32f, size.height * 0.8f), strokeWidth, StrokeCap.Round)
            drawLine(ink, Offset(size.width * 0.62f, size.height * 0.05f), Offset(size.width * 0.95f, size.height * 0.38f), strokeWidth, StrokeCap.Round)
        }
    }
}

/** Centered, dimmed hint text. */
@Composable
fun AfxHint(text: String) {
    // fillMaxWidth makes the Text as wide as its parent, so TextAlign.Center centers across the
    // parent and not only within the text's own width.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = Afx.dim,
        fontSize = 13.5.sp,
        fontFamily = fpFontFamily,
        textAlign = TextAlign.Center,
        lineHeight = 27.sp,
    )
}
