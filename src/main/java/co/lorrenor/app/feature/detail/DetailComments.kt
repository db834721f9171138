/*
 * Builds the comment section of a title's detail screen: a composer with a spoiler switch and an
 * optional reply target, a notice line, and the comment list with reactions, replies and spoiler
 * veils. CommentsAndRating owns the draft state (text, spoiler flag, reply target) and passes it
 * to CommentComposer as values plus change callbacks. Sending goes through vm.postComment, and the
 * draft is cleared only from the completion callback handed to it. Each CommentRow picks
 * indentation from parent_id and hands off to CommentBody, which keeps a per-comment reveal flag
 * and blurs spoiler bodies until the veil is tapped. Reactions and replies flow back up as
 * callbacks; reacting or sending while logged out calls onLogin instead.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import co.lorrenor.app.data.CommentItem
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.designsystem.panelOf
import co.lorrenor.app.ui.MovieDetailViewModel
import co.lorrenor.app.ui.avatarModel
import kotlin.math.min
import co.lorrenor.app.ui.auth.faDigits

/**
 * Root of the section; vm supplies comments, commentNotice and the post and reaction actions,
 * while onUser receives a username when an avatar or name is tapped.
 */
@Composable
fun CommentsAndRating(vm: MovieDetailViewModel, loggedIn: Boolean, onLogin: () -> Unit, onUser: (String) -> Unit) {
    // text and spoiler use rememberSaveable so a draft survives recreation, while replyTo below
    // uses plain remember and is dropped in that case.
    var text by rememberSaveable { mutableStateOf("") }
    var spoiler by rememberSaveable { mutableStateOf(false) }
    var replyTo by remember { mutableStateOf<CommentItem?>(null) }

    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        SectionHeader("نظرات کاربران", vm.comments.size)
        Spacer(Modifier.height(12.dp))

        // When logged out this only calls onLogin. Otherwise a reply target's id becomes the
        // parent id, and 0 is sent when there is none. For example "  a " trims to "a" (length 1),
        // so nothing is posted; "ok" is posted. Text, spoiler and replyTo reset only when
        // postComment invokes the callback, so the draft stays if it does not.
        val doSend = {
            if (!loggedIn) onLogin()
            else {
                val t = text.trim(); val rid = replyTo?.id ?: 0
                if (t.length >= 2) vm.postComment(t, spoiler, rid) { text = ""; spoiler = false; replyTo = null }
            }
        }

        CommentComposer(
            text = text,
            onTextChange = { if (it.length <= 1000) text = it },
            isSpoiler = spoiler, onSpoilerChange = { spoiler = it },
            replyTo = replyTo,
            onCancelReply = { replyTo = null },
            onSend = doSend,
        )

        // The notice row shows only while commentNotice has non-whitespace text and animates its
        // height in and out.
        AnimatedVisibility(
            vm.commentNotice.isNotBlank(),
            enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, top = 10.dp, end = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(FpColor.onlineGreen))
                Text(vm.commentNotice, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        Spacer(Modifier.height(16.dp))

        // Empty state shown when vm.comments has no items.
        if (vm.comments.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SiteStar(24.dp, Color(0x2EFFFFFF))
                Spacer(Modifier.height(8.dp))
                Text("هنوز نظری ثبت نشده", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(
                    "اولین نفری باش که درباره این عنوان می‌نویسد",
                    fontSize = 10.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Comments render in the order vm.comments holds them; replies are not regrouped under
            // parents here. The index given to Reveal is clamped with min, so i = 12 passes 8,
            // like every item from the ninth on.
            vm.comments.forEachIndexed { i, c ->
                Reveal(index = min(i, 8)) {
                    CommentRow(
                        c = c, isReply = c.parent_id != null,
                        loggedIn = loggedIn, onLogin = onLogin,
                        onReact = { r -> vm.toggleReaction(c.id, r) },
                        onReply = { replyTo = c },
                        onUser = onUser,
                    )
                }
                Spacer(Modifier.height(9.dp))
            }
        }
    }
}

@Composable
private fun CommentComposer(
    text: String, onTextChange: (String) -> Unit, isSpoiler: Boolean, onSpoilerChange: (Boolean) -> Unit,
    replyTo: CommentItem?, onCancelReply: () -> Unit, onSend: () -> Unit,
) {
    // Focus state comes from the text field's onFocusChanged and only drives the animated border
    // colour below.
    var focused by remember { mutableStateOf(false) }
    val border by animateColorAsState(
        if (focused) Color(0x8057A1FF) else Color(0x1CFFFFFF), label = "composerRim",
    )

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(FpColor.glassWell)
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        // Reply banner shown while a reply target is set.
        AnimatedVisibility(replyTo != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 9.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(2.dp, 13.dp).clip(RoundedCornerShape(1.dp)).background(Color(0x8057A1FF)))
                    Spacer(Modifier.width(7.dp))
                    // During the exit animation this content is still composed after replyTo has
                    // become null, so the name falls back to an empty string rather than failing.
                    Text("پاسخ به ${replyTo?.user?.display_name ?: ""}", fontSize = 11.sp, color = Color(0xFFB9D2FF))
                }
                Text(
                    "لغو", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = FpColor.brandRed,
                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onCancelReply)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        Box {
            BasicTextField(
                value = text, onValueChange = onTextChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).onFocusChanged { focused = it.isFocused },
                textStyle = TextStyle(fontSize = 13.5.sp, color = FpTheme.text, fontFamily = fpFontFamily, lineHeight = 22.sp),
                cursorBrush = SolidColor(FpColor.brandBlue),
            )
            // Placeholder is drawn in the same Box over the field and disappears as soon as any
            // character, even a space, is typed.
            if (text.isEmpty()) Text("نظرت را درباره این عنوان بنویس…", fontSize = 13.5.sp, color = FpTheme.textSoft)
        }
        Spacer(Modifier.height(10.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            SpoilerSwitch(isSpoiler, onClick = { onSpoilerChange(!isSpoiler) })
            // Uses the same trimmed length of at least 2 that doSend checks, so the pill looks
            // enabled exactly when a logged-in send would post.
            SendPill(text.trim().length >= 2, onSend)
        }
    }
}

@Composable
private fun SpoilerSwitch(spoiler: Boolean, onClick: () -> Unit) {
    // Track, rim and label colours each animate between their off and on values when the flag
    // flips.
    val track by animateColorAsState(
        if (spoiler) Color(0x38FF304F) else Color(0x17FFFFFF), label = "spoilerTrack",
    )
    val rim by animateColorAsState(
        if (spoiler) Color(0x59FF6D85) else Color(0x24FFFFFF), label = "spoilerRim",
    )
    val label by animateColorAsState(
        if (spoiler) Color(0xFFFF8FA0) else MaterialTheme.colorScheme.onSurfaceVariant, label = "spoilerLabel",
    )
    // thumbX is the start padding of the 15dp thumb inside the 34dp track: at 3dp it sits left, at
    // 17dp it ends at 32dp, leaving 2dp on the right.
    val thumbX by animateDpAsState(
        if (spoiler) 17.dp else 3.dp, spring(stiffness = 500f), label = "spoilerThumb",
    )

    Row(
        Modifier.clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // CenterStart alignment keeps the thumb vertically centred while its padding moves it
        // horizontally.
        Box(
            Modifier.size(34.dp, 21.dp)
                .clip(RoundedCornerShape(50)).background(track)
                .border(1.dp, rim, RoundedCornerShape(50)),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                Modifier.padding(start = thumbX).size(15.dp).clip(CircleShape).background(
                    if (spoiler) Color.White else Color(0xB3FFFFFF),
                ),
            )
        }
        Spacer(Modifier.width(7.dp))
        EyeGlyph(13.dp, label)
        Spacer(Modifier.width(4.dp))
        Text("حاوی اسپویل", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = label)
    }
}

@Composable
private fun SendPill(canSend: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    // A disabled pill is drawn at half alpha with grey gradients. The second background paints a
    // white-to-transparent gloss over the top 46% on top of either gradient, because modifiers
    // draw in order.
    Row(
        Modifier.graphicsLayer { alpha = if (canSend) 1f else 0.5f }
            .springPress(enabled = canSend, onClick = onClick)
            .clip(shape)
            .background(
                if (canSend) Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFFF3D6E), Color(0xFFEC3A86)))
                else Brush.linearGradient(listOf(Color(0x24FFFFFF), Color(0x14FFFFFF))),
            )
            .background(Brush.verticalGradient(0f to Color(0x30FFFFFF), 0.46f to Color.Transparent))
            .border(1.dp, if (canSend) Color(0x73FFAEC6) else Color(0x24FFFFFF), shape)
            .padding(horizontal = 15.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PlaneGlyph(13.dp, FpTheme.textOnMedia)
        Text("ارسال نظر", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = FpTheme.text)
    }
}

@Composable
private fun CommentRow(
    c: CommentItem, isReply: Boolean, loggedIn: Boolean, onLogin: () -> Unit,
    onReact: (String) -> Unit, onReply: () -> Unit, onUser: (String) -> Unit,
) {
    // Replies are indented 30dp with a gradient bar. IntrinsicSize.Min on the row lets the bar's
    // fillMaxHeight stretch to the body's height instead of collapsing.
    if (isReply) {
        // پاسخ‌ها با تورفتگی و یک نوار عمودی شیب‌دار نمایش داده می‌شوند
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(start = 30.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.width(2.dp).fillMaxHeight().clip(RoundedCornerShape(1.dp))
                    .background(Brush.verticalGradient(listOf(Color(0x8057A1FF), Color(0x1457A1FF)))),
            )
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f)) {
                CommentBody(c, loggedIn, onLogin, onReact, onReply, onUser, isReply = true)
            }
        }
    } else {
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            CommentBody(c, loggedIn, onLogin, onReact, onReply, onUser, isReply = false)
        }
    }
}

@Composable
private fun CommentBody(
    c: CommentItem, loggedIn: Boolean, onLogin: () -> Unit,
    onReact: (String) -> Unit, onReply: () -> Unit, onUser: (String) -> Unit, isReply: Boolean,
) {
    // The reveal flag is keyed by the comment id, so it follows that comment rather than its
    // position and survives recreation.
    var revealed by rememberSaveable(c.id) { mutableStateOf(false) }
    val spoiling = c.is_spoiler && !revealed
    // Blur animates from 12dp to 0dp over 500ms once a spoiler is revealed; non-spoiler comments
    // start and stay at 0dp.
    val blurAmount by animateDpAsState(if (spoiling) 12.dp else 0.dp, tween(500), label = "spoilerBlur")

    // Tapping the avatar or name does nothing when the username is blank.
    val openProfile = { if (c.user.username.isNotBlank()) onUser(c.user.username) }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x0CFFFFFF))
            .border(1.dp, FpTheme.hairlineFaint, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = avatarModel(c.user.avatar_url), contentDescription = null,
                modifier = Modifier.size(34.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = openProfile),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(9.dp))
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = openProfile)
                    .padding(vertical = 2.dp)
            ) {
                Text(c.user.display_name, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                Text(c.created_at, fontSize = 9.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // The badge depends only on is_spoiler, so it stays after the body is revealed.
            if (c.is_spoiler) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    EyeGlyph(11.dp, Color(0xFFFF8FA0))
                    Text("اسپویل", fontSize = 9.5.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF8FA0))
                }
            }
        }
        Spacer(Modifier.height(9.dp))

        Box {
            Text(
                text = c.body, lineHeight = 21.sp,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f),
                modifier = Modifier.blur(blurAmount),
            )
            // The veil is sized to the text with matchParentSize and has only a 420ms fade-out.
            // Once revealed is true it does not return for this comment.
            androidx.compose.animation.AnimatedVisibility(spoiling, exit = fadeOut(tween(420)), modifier = Modifier.matchParentSize()) {
                SpoilerVeil(onReveal = { revealed = true })
            }
        }
        Spacer(Modifier.height(6.dp))

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Active state compares my_reaction with the literal strings "like" and "dislike";
            // logged-out taps route to onLogin instead of onReact.
            ReactionButton(true, c.likes, c.my_reaction == "like") { if (loggedIn) onReact("like") else onLogin() }
            ReactionButton(false, c.dislikes, c.my_reaction == "dislike") { if (loggedIn) onReact("dislike") else onLogin() }
            Spacer(Modifier.weight(1f))
            // Replies get no reply button, so replies made from this screen reach only one level
            // of nesting.
            if (!isReply) {
                Text(
                    "پاسخ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = FpTheme.accentText,
                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onReply).padding(horizontal = 9.dp, vertical = 5.dp),
                )
            }
        }
    }
}

@Composable
private fun SpoilerVeil(onReveal: () -> Unit) {
    // An infinite linear transition drives shimmerX from 0 to 1 every 1700ms and restarts from 0.
    val shimmerT = rememberInfiniteTransition(label = "spoilerShimmer")
    val shimmerX by shimmerT.animateFloat(
        0f, 1f, infiniteRepeatable(tween(1700, easing = LinearEasing), RepeatMode.Restart), label = "spoilerShimmerX",
    )
    Box(
        Modifier.fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(panelOf(Color(0xD9080D16)))
            .border(1.dp, FpTheme.hairline, RoundedCornerShape(12.dp))
            .drawBehind {
                // The band is 32% of the width and slides from fully off the left edge to fully
                // off the right. With width 300 the band is 96: shimmerX 0 gives start -96, 0.5
                // gives 102, and 1 gives 300.
                val band = size.width * 0.32f
                val start = shimmerX * (size.width + band) - band
                drawRect(
                    Brush.linearGradient(
                        listOf(Color.Transparent, Color(0x12FFFFFF), Color.Transparent),
                        start = Offset(start, 0f), end = Offset(start + band, size.height),
                    )
                )
            }
            .clickable(onClick = onReveal),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.clip(RoundedCornerShape(50))
                .background(Color(0x30FFFFFF))
                .border(1.dp, FpTheme.hairlineHeavy, RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            EyeGlyph(12.dp, FpTheme.text)
            Text("مشاهده اسپویل", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = FpTheme.text)
        }
    }
}

/**
 * Pill showing a thumb icon and count; like selects the up or down icon, and active switches the
 * fill and tint.
 */
@Composable
private fun ReactionButton(like: Boolean, count: Int, active: Boolean, onClick: () -> Unit) {
    val bg by animateColorAsState(if (active) FpColor.accentGlassFill else Color.Transparent, label = "reactFill")
    val fg by animateColorAsState(
        if (active) FpTheme.accentText else MaterialTheme.colorScheme.onSurfaceVariant, label = "reactTint",
    )
    // pop is a scale factor applied through graphicsLayer, so the bounce does not change the
    // layout size.
    val pop = remember { Animatable(1f) }
    var skipFirst by remember { mutableStateOf(true) }
    // Restarts whenever count or active changes. LaunchedEffect also runs when it first enters
    // composition, and skipFirst swallows that run so the button does not bounce on first display.
    LaunchedEffect(count, active) {
        if (skipFirst) { skipFirst = false; return@LaunchedEffect }
        // Snaps to 82% scale, then springs back to 1 with damping 0.5, which overshoots slightly
        // before settling.
        pop.snapTo(0.82f); pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
    }

    Row(
        Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(if (like) Icons.Filled.ThumbUp else Icons.Filled.ThumbDown, null, Modifier.size(13.dp), tint = fg)
        // The count is passed through faDigits before display.
        Text(faDigits(count), fontSize = 10.5.sp, fontWeight = FontWeight.Bold, color = fg)
    }
}
