/*
 * Draws the rows of a direct-message chat. MessageBubble lays out one message: a quoted reply, a
 * FilmCard for each tagged media item, the body text with tappable @mentions, a footer with the
 * edited mark, time and read ticks, and reaction pills below. Colours come from Dm and FpTheme,
 * and size and side come from LocalDirectStyle. Timestamps are plain strings split on a space into
 * a date part and a time part; clockFa feeds the footer, while dayKey and dayLabel let a caller
 * group messages under DaySeparator. Every tap is handed out through a callback, and none of these
 * composables remembers state.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import co.lorrenor.app.data.DirectMessage
import co.lorrenor.app.data.MediaTag
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.auth.faDigits as faNum
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessageBubble(
    message: DirectMessage,
    seen: Boolean,
    continued: Boolean,
    onOpenMedia: (MediaTag) -> Unit,
    onReactionTap: (String) -> Unit,
    onMention: (String) -> Unit = {},
    pendingMediaId: Int? = null,
    onMediaAction: ((MediaTag) -> Unit)? = null,
) {
    val st = LocalDirectStyle.current
    val mine = message.is_mine
    // The bubble sits at the end edge when the message is mine, and a mirrored style swaps the
    // sides: mine and mirrored gives start, theirs and mirrored gives end.
    val alignEnd = mine != st.mirrored
    val big = st.corner.dp
    // This uses integer division with a floor of 4: a corner of 18 gives 18dp and 6dp, and a
    // corner of 10 gives 3, raised to 4dp.
    val small = (st.corner / 3).coerceAtLeast(4).dp
    // Only the bottom corner on the bubble's own side is cut small, which marks the last bubble of
    // a run; a continued bubble keeps all four corners big.
    val shape = RoundedCornerShape(
        topStart = big,
        topEnd = big,
        bottomEnd = if (!alignEnd || continued) big else small,
        bottomStart = if (alignEnd || continued) big else small,
    )

    Column(horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (mine) st.mineFill else st.theirFill)
                .border(1.dp, if (mine) st.mineBorder else st.theirBorder, shape)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Reply quote card.
            message.reply_to?.let { QuotedReply(senderName = it.sender_name, preview = it.preview) }
            // Film cards for the tagged media.
            for (tag in message.media_tags) {
                // Loading shows on the card whose media_id equals pendingMediaId. Any non-null
                // pendingMediaId disables the watch-together button on every card rendered with
                // that value until the caller passes null again.
                FilmCard(
                    tag = tag,
                    onClick = { onOpenMedia(tag) },
                    onWatchTogether = onMediaAction?.let { action -> { action(tag) } },
                    loading = pendingMediaId != null && pendingMediaId == tag.media_id,
                    enabled = pendingMediaId == null,
                )
                Spacer(Modifier.height(6.dp))
            }
            // A deleted message swaps its body for a fixed italic note, but the quote and film
            // cards above are still drawn.
            if (message.deleted) {
                Text("این پیام حذف شد", color = Dm.faint, fontSize = 13.5.sp,
                    fontStyle = FontStyle.Italic, fontFamily = fpFontFamily)
            } else {
                val body = message.body
                // A null, empty or whitespace-only body draws no text, so a message that has only
                // film tags shows just the cards.
                if (!body.isNullOrBlank()) {
                    MessageBody(
                        body = body,
                        fontScale = st.fontScale,
                        onMention = onMention,
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The edited mark and the read ticks are hidden for deleted messages, and ticks
                // appear only on the viewer's own messages.
                if (message.edited && !message.deleted)
                    Text("ویرایش\u200cشده", color = Dm.faint, fontSize = 10.sp, fontFamily = fpFontFamily)
                Text(clockFa(message.created_at), color = Dm.faint, fontSize = 10.5.sp,
                    fontFamily = fpFontFamily)
                if (mine && !message.deleted) MessageTicks(seen = seen)
            }
        }

        // Reactions under the bubble.
        if (message.reactions.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                for (r in message.reactions)
                    // The pill's background and border are tinted differently when the reaction is
                    // the viewer's own, and a tap sends its emoji to onReactionTap.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (r.mine) Color(0x33FF4D7B) else Color(0x14FFFFFF))
                            .border(
                                1.dp,
                                if (r.mine) Color(0x66FF4D7B) else Color(0x1AFFFFFF),
                                RoundedCornerShape(999.dp),
                            )
                            .clickable { onReactionTap(r.emoji) }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(r.emoji, fontSize = 12.sp)
                        // A reaction with a count of 1 shows only its emoji; from 2 up, the count
                        // follows it through faNum.
                        if (r.count > 1) Text(faNum(r.count), color = Dm.dim, fontSize = 11.sp,
                            fontFamily = fpFontFamily)
                    }
            }
        }
    }
}

@Composable
private fun MessageBody(
    body: String,
    fontScale: Float,
    onMention: (String) -> Unit,
) {
    // A username is 3 to 50 letters, digits, underscores or dots after an @, so a shorter one such
    // as "@ab" stays plain text. With no matches, the body is drawn as a plain Text with the same
    // style.
    val mentions = Regex("""@([a-zA-Z0-9_.]{3,50})""").findAll(body).toList()
    if (mentions.isEmpty()) {
        Text(
            text = body,
            color = FpTheme.text,
            fontSize = (14.5f * fontScale).sp,
            fontFamily = fpFontFamily,
            lineHeight = (26f * fontScale).sp,
        )
        return
    }

    val annotated = buildAnnotatedString {
        // cursor marks the end of the text already copied. Each step appends the gap before a
        // match, then the match itself, styled and tagged with the bare username. For "hi
        // @user_1!" this gives "hi ", then a tagged "@user_1" carrying "user_1", then "!" from the
        // final append.
        var cursor = 0
        mentions.forEach { match ->
            append(body.substring(cursor, match.range.first))
            val username = match.groupValues[1]
            pushStringAnnotation("mention", username)
            withStyle(SpanStyle(color = Dm.rose, fontWeight = FontWeight.Bold)) {
                append(match.value)
            }
            // pop closes the annotation pushed above, so the text that follows carries no mention
            // tag.
            pop()
            // range.last is inclusive, hence the +1 to land on the first character after the
            // match.
            cursor = match.range.last + 1
        }
        append(body.substring(cursor))
    }

    ClickableText(
        text = annotated,
        style = TextStyle(
            color = FpTheme.text,
            fontSize = (14.5f * fontScale).sp,
            fontFamily = fpFontFamily,
            lineHeight = (26f * fontScale).sp,
        ),
        onClick = { offset ->
            annotated.getStringAnnotations("mention", offset, offset)
                .firstOrNull()
                ?.let { onMention(it.item) }
        },
    )
}

@Composable
private fun QuotedReply(senderName: String, preview: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 7.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(FpTheme.surface3)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A thin accent bar along the quote's leading edge.
        Box(
            modifier = Modifier
                .width(2.5.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Dm.accent),
        )
        Column(horizontalAlignment = Alignment.Start) {
            Text(senderName, color = Dm.rose, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily)
            Text(preview, color = Dm.dim, fontSize = 12.sp, fontFamily = fpFontFamily,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun FilmCard(
    tag: MediaTag,
    onClick: () -> Unit,
    onWatchTogether: (() -> Unit)? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // The whole card is clickable only when the media is available; an unavailable card still
    // renders but ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(FpTheme.surface4)
            .border(1.dp, FpTheme.hairline, RoundedCornerShape(13.dp))
            .then(if (tag.available) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Poster 46x66.
        Box(
            modifier = Modifier
                .size(width = 46.dp, height = 66.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(FpTheme.surface4),
        ) {
            // Without a poster_url, the box stays an empty surface-coloured placeholder of the
            // same 46x66 size.
            if (tag.poster_url != null) {
                AsyncImage(
                    model = tag.poster_url,
                    contentDescription = null,
                    modifier = Modifier.size(width = 46.dp, height = 66.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                FilmTagGlyph()
                // Any media_type other than "series" gets the film label.
                Text(
                    if (tag.media_type == "series") "سریال" else "فیلم",
                    color = Dm.rose, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                    fontFamily = fpFontFamily,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(tag.title, color = FpTheme.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // Joins the year, "IMDb" plus the rating, and an unavailable note, putting " · " only
            // between parts that are present. For example, a blank year with rating "7.5" on an
            // unavailable tag gives "IMDb " + faNum("7.5") + " · " + the note.
            val meta = buildString {
                if (tag.year.isNotBlank()) append(faNum(tag.year))
                if (tag.rating.isNotBlank()) { if (isNotEmpty()) append(" · "); append("IMDb ").append(faNum(tag.rating)) }
                if (!tag.available) { if (isNotEmpty()) append(" · "); append("در دسترس نیست") }
            }
            Text(meta, color = Dm.faint, fontSize = 11.sp, fontFamily = fpFontFamily)
        }
        // The watch-together button needs both a callback and available media.
        if (onWatchTogether != null && tag.available) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .height(30.dp)
                    .alpha(if (enabled || loading) 1f else 0.5f)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Dm.accent)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onWatchTogether,
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "تماشا با هم",
                    color = if (loading) Color.Transparent else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fpFontFamily,
                    maxLines = 1,
                )
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Color.White,
                        strokeWidth = 1.8.dp,
                    )
                }
            }
        }
    }
}

@Composable
fun DaySeparator(label: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Dm.faint,
            fontSize = 11.5.sp,
            fontFamily = fpFontFamily,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(FpTheme.surface3)
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}

/** "HH:mm" with faNum digits from a "yyyy-MM-dd HH:mm..." timestamp. */
fun clockFa(timestamp: String): String {
    // Takes the part after the first space. For "yyyy-MM-dd 14:37:22" that is "14:37:22", which
    // splits into "14", "37" and "22", and the result is faNum("14") + ":" + faNum("37"). A
    // timestamp with no space, or a time part with no colon, gives "".
    val t = timestamp.split(" ").getOrNull(1) ?: return ""
    val p = t.split(":")
    if (p.size < 2) return ""
    return faNum(p[0]) + ":" + faNum(p[1])
}

/**
 * Returns everything before the first space as the grouping key; a timestamp with no space is
 * returned whole, and an empty one gives "".
 */
fun dayKey(timestamp: String): String = timestamp.split(" ").getOrNull(0) ?: ""

fun dayLabel(timestamp: String): String {
    val fmtDay = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val today = fmtDay.format(Date())
    // Today and yesterday are formatted in the device's default time zone, with yesterday taken as
    // now minus 24 hours, and both are compared as plain strings against the timestamp's date
    // part.
    val yesterday = fmtDay.format(Date(System.currentTimeMillis() - 86_400_000L))
    val key = dayKey(timestamp)
    return when (key) {
        today -> "امروز"
        yesterday -> "دیروز"
        else -> {
            // Any other date is reordered to day/month/year through faNum; a key without three
            // dash-separated parts gives an empty label.
            val p = key.split("-")
            if (p.size < 3) "" else faNum(p[2]) + "/" + faNum(p[1]) + "/" + faNum(p[0])
        }
    }
}

/** The chat's own colours: the rose accent and the faint/dim text greys over the dark glass. */
object Dm {
    val rose = Color(0xFFFF4D7B)
    val accent = Color(0xFFE8466F)
    val faint = Color(0x80FFFFFF)
    val dim = Color(0xB3FFFFFF)
    val well = Color(0x38020610)
    val line = Color(0x1FFFFFFF)
}

/** One tick when sent, two rose ticks once the peer has read it. */
@Composable
fun MessageTicks(seen: Boolean) {
    Icon(
        if (seen) Icons.Filled.DoneAll else Icons.Filled.Done,
        contentDescription = if (seen) "خوانده شد" else "فرستاده شد",
        tint = if (seen) Dm.rose else Dm.faint,
        modifier = Modifier.size(14.dp),
    )
}

/** The small film mark of a film tag. */
@Composable
fun FilmTagGlyph() {
    Icon(Icons.Filled.Movie, contentDescription = null, tint = Dm.rose, modifier = Modifier.size(15.dp))
}
