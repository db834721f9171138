/*
 * Account-entry input widgets built with Compose: a six-digit code field, a username verdict icon,
 * a password strength meter, a password match marker and an avatar picker. Each composable holds
 * only animation and focus state; the caller owns the values and gets changes back through
 * callbacks. Colours and shapes come from Afx and text uses fpFontFamily. AfxStrength depends on
 * strengthOf, whose 0–3 score picks both the lit segments and the label, and the picker frames
 * every tile with avatarCell.
 */
package co.lorrenor.app.ui.auth

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.profile.AvatarArt

// ── OTP — 6 individually framed cells (keyboard opens on tap) ────────────────
@Composable
fun AfxOtp(
    value: String,
    onValue: (String) -> Unit,
    isError: Boolean,
    errorNonce: Int,
    compact: Boolean = false,
    onComplete: () -> Unit,
) {
    // fr links the hidden text field to focus requests. open is remembered per keyboard
    // controller, so every cell's click handler calls the same lambda. runCatching absorbs the
    // exception requestFocus throws when the requester is not yet attached to a node.
    val fr = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val shake = remember { Animatable(0f) }
    val open: () -> Unit = remember(keyboard) {
        {
            runCatching { fr.requestFocus() }
            keyboard?.show()
        }
    }

    // Keyed on Unit, so the keyboard opens once when the field first enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { open() }
    // Keyed on errorNonce, so the shake replays only when the caller passes a new nonce. A
    // repeated error must bump the nonce even while isError stays true. The starting nonce of 0
    // never shakes.
    LaunchedEffect(errorNonce) {
        if (errorNonce > 0 && isError) {
            shake.snapTo(0f)
            shake.animateTo(
                0f,
                keyframes {
                    // Keyframe values are dp-like units; translationX multiplies them by density.
                    // For example, 4f at 240 ms moves the row 4 dp to the right, and 0f at 400 ms
                    // brings it back to rest.
                    durationMillis = 400
                    0f at 0
                    -1f at 60; 3f at 120; -4f at 180; 4f at 240; -1f at 340; 0f at 400
                },
            )
        }
    }
    // Fires each time value becomes a six-character string. Deleting a digit and retyping it
    // changes value twice, so onComplete runs again.
    LaunchedEffect(value) { if (value.length == 6) onComplete() }

    val cellW = if (compact) 42.dp else 46.dp
    val cellH = if (compact) 52.dp else 56.dp

    // The hidden field and the cells are stacked at the centre. Input from the field is passed
    // through enDigits, then non-digits are dropped and the rest is cut to six characters. For
    // example, pasting "12a34567" reaches onValue as "123456".
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The single real input — a 1dp invisible field that owns focus and the keyboard.
        BasicTextField(
            value = value,
            onValueChange = { raw -> onValue(enDigits(raw).filter { c -> c.isDigit() }.take(6)) },
            modifier = Modifier
                .size(1.dp)
                .focusRequester(fr),
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
            decorationBox = { innerTextField -> innerTextField() },
        )

        // Visual cells — LTR so digit 1 is always the leftmost box.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // shake.value is converted to pixels here, so the whole row slides as one piece.
            Row(
                horizontalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 9.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.graphicsLayer { translationX = shake.value * density },
            ) {
                // Exactly six cells are built. active marks the cell at index value.length, the
                // next one to fill. When all six are filled, no cell is active.
                repeat(6) { i ->
                    val ch = value.getOrNull(i)
                    val filled = ch != null
                    val active = i == value.length
                    // Because the count is fixed, each cell keeps its own scale through positional
                    // remember.
                    val scale = remember { Animatable(1f) }
                    // When a cell gains a digit it snaps to 82% and grows back to full size over
                    // 200 ms. Clearing the cell snaps it to full size with no animation.
                    LaunchedEffect(filled) { if (filled) { scale.snapTo(0.82f); scale.animateTo(1f, tween(200, easing = Afx.ease)) } else scale.snapTo(1f) }
                    Box(
                        modifier = Modifier
                            .size(cellW, cellH)
                            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                            .clip(Afx.otpShape)
                            .background(Afx.well)
                            .border(
                                1.dp,
                                when {
                                    // Border priority: an error outranks the active highlight,
                                    // which outranks the filled style.
                                    isError -> Afx.errorBorder
                                    active -> Afx.focusBorder
                                    filled -> Afx.filledBorder
                                    else -> Afx.wellLine
                                },
                                Afx.otpShape,
                            )
                            .clickable { open() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // An empty cell shows an empty string, so its box size does not change.
                        Text(
                            text = ch?.let { faDigits(it) } ?: "",
                            color = Afx.text,
                            fontSize = if (compact) 20.sp else 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = fpFontFamily,
                        )
                    }
                }
            }
        }
    }
}

// ── Username verdict slot ────────────────────────────────────────────────────
@Composable
fun AfxUsernameState(state: UsernameVerdict) {
    // The fixed 36 dp slot keeps the surrounding field from shifting as the verdict changes,
    // including for Idle.
    Box(Modifier.padding(end = 8.dp).size(36.dp), contentAlignment = Alignment.Center) {
        when (state) {
            UsernameVerdict.Checking -> AfxSpinner(18.dp, 2.dp, Afx.amber)
            UsernameVerdict.Free -> {
                // draw is remembered inside the Free branch. It is discarded when the state leaves
                // Free, so the tick redraws from zero each time Free comes back.
                val draw = remember { Animatable(0f) }
                LaunchedEffect(Unit) { draw.animateTo(1f, tween(300, easing = Afx.ease)) }
                Canvas(Modifier.size(20.dp)) {
                    // The tick has two strokes. The first 40% of progress draws p1→p2 and the
                    // remaining 60% draws p2→p3. At p = 0.7, t1 = 1 and t2 = 0.5, so the second
                    // stroke is half drawn.
                    val p = draw.value
                    val p1 = Offset(size.width * 0.2f, size.height * 0.52f)
                    val p2 = Offset(size.width * 0.42f, size.height * 0.74f)
                    val p3 = Offset(size.width * 0.8f, size.height * 0.28f)
                    val t1 = (p / 0.4f).coerceIn(0f, 1f)
                    drawLine(Afx.good, p1, Offset(p1.x + (p2.x - p1.x) * t1, p1.y + (p2.y - p1.y) * t1), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    if (p > 0.4f) {
                        val t2 = ((p - 0.4f) / 0.6f).coerceIn(0f, 1f)
                        drawLine(Afx.good, p2, Offset(p2.x + (p3.x - p2.x) * t2, p2.y + (p3.y - p2.y) * t2), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    }
                }
            }
            // Two diagonals between the 25% and 75% corners form the cross, drawn at once with no
            // animation.
            UsernameVerdict.Taken -> Canvas(Modifier.size(20.dp)) {
                val c = Afx.danger
                val s = 3.dp.toPx()
                drawLine(c, Offset(size.width * 0.25f, size.height * 0.25f), Offset(size.width * 0.75f, size.height * 0.75f), strokeWidth = s, cap = StrokeCap.Round)
                drawLine(c, Offset(size.width * 0.75f, size.height * 0.25f), Offset(size.width * 0.25f, size.height * 0.75f), strokeWidth = s, cap = StrokeCap.Round)
            }
            UsernameVerdict.Idle -> Unit
        }
    }
}

// ── Password strength (3 segments + label) ───────────────────────────────────
private val STRENGTH_LABELS = listOf("حداقل ۸ کاراکتر", "قابل قبول", "خوب", "عالی")

/**
 * A password under 8 characters scores 0. variety counts which of letters, digits and other
 * characters appear. Length 12+ with two kinds scores 3, and length 10–11 with two kinds scores 2.
 * Anything else of 8+ scores 1. For example, "abcdefgh12" scores 2, while a 16-letter password
 * scores 1.
 */
fun strengthOf(password: String): Int {
    if (password.length < 8) return 0
    var variety = 0
    if (password.any { it.isLetter() }) variety++
    if (password.any { it.isDigit() }) variety++
    if (password.any { !it.isLetterOrDigit() }) variety++
    return if (password.length >= 12 && variety >= 2) 3 else if (password.length >= 10 && variety >= 2) 2 else 1
}

@Composable
fun AfxStrength(password: String) {
    // s is also the label index, and the four labels line up with scores 0–3.
    val s = strengthOf(password)
    Row(
        Modifier.fillMaxWidth().height(16.dp).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Segment i lights when i < s, so a score of 0 lights none. All lit segments share one
            // colour chosen by the overall score.
            repeat(3) { i ->
                val on = i < s
                val col = when {
                    !on -> Color(0x1CFFFFFF)
                    s == 1 -> Afx.amber
                    s == 2 -> Afx.mid
                    else -> Afx.good
                }
                Box(Modifier.width(26.dp).height(4.dp).clip(RoundedCornerShape(4.dp)).background(col))
            }
        }
        // For an empty password only the dim bars show. Any non-empty password shorter than 8
        // shows the score-0 label.
        if (password.isNotEmpty()) {
            Text(STRENGTH_LABELS[s], color = Afx.faint, fontSize = 12.sp, fontFamily = fpFontFamily)
        }
    }
}

// ── Match meter (✓ / ✕ that pops) ────────────────────────────────────────────
@Composable
fun AfxMatch(first: String, second: String) {
    // The marker appears only once the confirmation field has text. ok needs an exact string
    // match. While second is empty, the ✕ stays composed but is scaled to 0.6 and faded to alpha
    // 0.
    val has = second.isNotEmpty()
    val ok = has && first == second
    val scale by animateFloatAsState(if (has) 1f else 0.6f, tween(180, easing = Afx.ease), label = "matchScale")
    val alpha by animateFloatAsState(if (has) 1f else 0f, tween(180), label = "matchAlpha")
    Box(
        Modifier.padding(end = 9.dp).size(32.dp).graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (ok) "✓" else "✕",
            color = if (ok) Afx.good else Afx.danger,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            fontFamily = fpFontFamily,
        )
    }
}

// ── Avatar picker — gallery upload tile followed by the preset avatars ───────
@Composable
fun AfxAvatarPicker(
    selected: Int,
    picked: Any?,
    onPreset: (Int) -> Unit,
    onGallery: () -> Unit,
    compact: Boolean = false,
) {
    // The grid has a fixed 236 dp height, so extra rows scroll inside it. It uses four columns in
    // compact mode and five otherwise.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (compact) 4 else 5),
        modifier = Modifier.fillMaxWidth().height(236.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The gallery tile always comes first and is highlighted whenever a picked image exists.
        item {
            val on = picked != null
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .avatarCell(selected = on)
                    .clickable(onClick = onGallery)
                    .semantics { contentDescription = "انتخاب از گالری (دلخواه)" },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.Upload, null, tint = Afx.rose, modifier = Modifier.size(19.dp))
                    Spacer(Modifier.height(2.dp))
                    Text("دل‌خواه", color = Afx.rose, fontSize = 9.sp, letterSpacing = 0.8.sp, fontFamily = fpFontFamily)
                }
            }
        }
        // i is the position of res in PRESET_RES, found with indexOf, so equal entries would share
        // the first index. A preset is highlighted only while nothing is picked, so a gallery pick
        // hides the preset selection.
        items(AvatarArt.PRESET_RES) { res ->
            val i = AvatarArt.PRESET_RES.indexOf(res)
            val on = picked == null && selected == i
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .avatarCell(selected = on)
                    .clickable { onPreset(i) }
                    .semantics { contentDescription = "آواتار ${i + 1}" },
            ) {
                Image(
                    painter = painterResource(res),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * The clip comes before the background so the fill is circular. A selected tile gets a 2 dp rose
 * ring; an unselected one gets a 1 dp faint ring.
 */
internal fun Modifier.avatarCell(selected: Boolean) = this
    .clip(CircleShape)
    .background(Afx.well)
    .border(if (selected) 2.dp else 1.dp, if (selected) Afx.rose else Color(0x1FFFFFFF), CircleShape)
