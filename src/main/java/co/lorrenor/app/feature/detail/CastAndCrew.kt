/*
 * Renders the people on a title's detail screen: a horizontal cast strip, a wrapping row of
 * director chips, and a bottom sheet listing one person's works. All three draw faces through
 * PersonAvatar, which colours a gradient medallion from a hash of the name, shows initials, and
 * lays the network image over them when a URL is present. Only people whose hasMore flag is set
 * get a gradient ring, a "+N" badge of works - 1 and, through the opens modifier, a click and
 * button semantics. The sheet's body switches between pulsing placeholders, an error with retry,
 * and the poster grid, driven by the folder's loading and failed flags.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.PersonRef
import co.lorrenor.app.designsystem.SolidSheet

import coil.compose.AsyncImage

import androidx.compose.foundation.lazy.grid.items as gridItems
import co.lorrenor.app.ui.auth.faDigits

const val KIND_ACTOR    = "actor"

const val KIND_DIRECTOR = "director"

/**
 * Each pair is the light and dark stop of one medallion's linear gradient, and faceColors indexes
 * it by name hash, so the list's size sets how many distinct face colourings exist.
 */
private val FacePalette: List<Pair<Color, Color>> = listOf(
    Color(0xFF7C6CFF) to Color(0xFF3A2F8F),
    Color(0xFFFF6E9C) to Color(0xFF8E2550),
    Color(0xFF3CC8F0) to Color(0xFF16608E),
    Color(0xFF2CC39A) to Color(0xFF0F6550),
    Color(0xFFF2B055) to Color(0xFF8F5517),
    Color(0xFF5B95FF) to Color(0xFF1F45A0),
    Color(0xFFFF8A5B) to Color(0xFF94391A),
    Color(0xFFB98CFF) to Color(0xFF5B2F96),
)

/**
 * Stops for the ring's sweep gradient; the first colour is repeated at the end so the sweep meets
 * itself at the start angle without a visible seam.
 */
private val MoreRing: List<Color> = listOf(
    Color(0xFFFF8FB3),
    Color(0xFFFF4D67),
    Color(0xFFE83250),
    Color(0xFFFF8FB3),
)

/**
 * Trailing suffixes are dropped before picking words, so "John Smith Jr." gives "JS", "madonna"
 * gives "M", "mary ann lee" gives "ML" (middle words are ignored), and a blank name, which splits
 * to a single empty part that the filter removes, gives "?".
 */
fun initialsOf(name: String): String {
    val suffix = setOf("jr", "jr.", "sr", "sr.", "ii", "iii", "iv")
    val parts = name.trim().split(Regex("\\s+")).filter {
        it.isNotBlank() && it.lowercase() !in suffix
    }
    if (parts.isEmpty()) return "?"
    // Skips leading punctuation such as quotes by taking the first letter; a word with no letters,
    // such as "007", falls back to its first character, and first() cannot throw because blank
    // parts were filtered out.
    fun lead(s: String): Char = s.firstOrNull { it.isLetter() } ?: s.first()
    val f = lead(parts.first())
    // Two-letter initials only for Latin-script names
    val latin = f in 'A'..'Z' || f in 'a'..'z' || f in 'À'..'ɏ'
    if (parts.size == 1 || !latin) return f.toString().uppercase()
    // The result is uppercased as a whole, so lowercase input still yields capital initials.
    return "$f${lead(parts.last())}".uppercase()
}

/**
 * Trim and lowercase make " Ali" and "ali" share colours; floorMod keeps the index in 0 until size
 * even for a negative hashCode, where % would give a negative index and throw.
 */
fun faceColors(name: String): Pair<Color, Color> {
    val key = name.trim().lowercase()
    return FacePalette[Math.floorMod(key.hashCode(), FacePalette.size)]
}

@Composable
fun PersonAvatar(
    person: PersonRef,
    avatarSize: Dp,
    ring: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the name so the hash and the initials are recomputed only when a different person
    // is shown, not on every recomposition.
    val colors = remember(person.name) { faceColors(person.name) }
    val initials = remember(person.name) { initialsOf(person.name) }

    // Ring sizes scale with the avatar but are clamped: at 60dp the stroke is 2.4dp and the gap
    // 2.7dp, so the medallion is 60 - 2 × 5.1 = 49.8dp; at 24dp both clamp up to 1.6dp, giving
    // 17.6dp. Without a ring there is a 1dp hairline, no gap, and the medallion is avatarSize -
    // 2dp.
    val stroke = if (ring) (avatarSize.value * 0.040f).coerceIn(1.6f, 2.6f).dp else 1.dp
    val gap = if (ring) (avatarSize.value * 0.045f).coerceIn(1.6f, 3.0f).dp else 0.dp
    val medallion = avatarSize - (stroke + gap) * 2

    Box(modifier = modifier.size(avatarSize), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(avatarSize)) {
            val sw = stroke.toPx()
            // The radius is inset by half the stroke width so the stroke's outer edge touches the
            // canvas bounds instead of being cut off.
            val radius = (size.minDimension / 2f) - sw / 2f
            if (ring) {
                drawCircle(
                    brush = Brush.sweepGradient(colors = MoreRing, center = center),
                    radius = radius,
                    style = Stroke(width = sw),
                )
            } else {
                drawCircle(color = Color(0x33FFFFFF), radius = radius, style = Stroke(width = sw))
            }
        }
        Box(
            modifier = Modifier
                .size(medallion)
                .clip(CircleShape)
                .background(Brush.linearGradient(colors = listOf(colors.first, colors.second))),
            contentAlignment = Alignment.Center,
        ) {
            // Sheen overlay: white at low alpha at the top, fading to transparent by 55% of the
            // height, drawn above the gradient but below the initials.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colorStops = *arrayOf(0f to Color(0x2EFFFFFF), 0.55f to Color.Transparent),
                        ),
                    ),
            )
            // Font size and letter spacing follow the medallion, e.g. 49.8dp gives about 16.9sp.
            // The initials are composed before the image, so they show whenever the URL is blank
            // and sit underneath once the image draws over them.
            Text(
                text = initials,
                color = Color.White.copy(alpha = 0.95f),
                fontSize = (medallion.value * 0.34f).sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (medallion.value * 0.012f).sp,
                maxLines = 1,
            )
            // The image fills and is clipped to the same circle as the medallion, and it has no
            // content description because the enclosing entry's semantics already name the person.
            if (person.image_url.isNotBlank()) {
                AsyncImage(
                    model = person.image_url,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * The "+N" text is wrapped in Unicode left-to-right isolate and pop-isolate marks so the plus sign
 * stays before the number inside right-to-left text; small shrinks the font and the horizontal
 * padding for use inside director chips.
 */
@Composable
private fun MoreBadge(count: Int, small: Boolean = false) {
    Text(
        text = "\u2066+${faDigits(count)}\u2069",
        color = Color.White,
        fontSize = if (small) 9.sp else 10.sp,
        lineHeight = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(listOf(Color(0xFFFF5F86), Color(0xFFE83250))))
            .border(1.5.dp, Color(0xFF141826), RoundedCornerShape(50))
            .padding(horizontal = if (small) 5.dp else 6.dp, vertical = 1.dp),
    )
}

/**
 * Builds the spoken label as name, then role, and for hasMore people also the count works - 1
 * followed by a fixed phrase. The if-else binds everything after it, so when tail is empty the
 * whole count part is left out and the result is just name and role.
 */
private fun peopleLabel(p: PersonRef, role: String): String {
    val subject = if (p.hasMore) (role to (" اثر دیگر در فیلم\u200cپارتی")) else role to ""
    val head = "${p.name}، ${subject.first}"
    val tail = subject.second
    return head + if (tail.isEmpty()) "" else "، ${faDigits(p.works - 1)}" + tail
}

/**
 * Plain entries get only a content description and stay non-interactive. hasMore entries also get
 * the Button role, an accessibility onClick that runs onOpen and returns true to report the action
 * as handled, and springPress with the same onOpen for touch, so both paths open the same folder.
 */
private fun Modifier.opens(
    p: PersonRef,
    role: String,
    onOpen: () -> Unit,
): Modifier =
    if (!p.hasMore) this.semantics { contentDescription = peopleLabel(p, role) }
    else this.semantics {
        contentDescription = peopleLabel(p, role)
        this.role = Role.Button
        onClick { onOpen(); true }
    }.springPress(onClick = onOpen)

@Composable
fun CastSection(
    cast: List<PersonRef>,
    onOpen: (PersonRef) -> Unit,
) {
    // An empty cast renders nothing at all, not even the card or its heading.
    if (cast.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .luxGlass(RoundedCornerShape(18.dp)),
    ) {
        Text(
            "بازیگران",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 13.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 11.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Items are keyed by id, so ids must be unique within the list: the lazy row rejects
            // duplicate keys.
            items(cast, key = { it.id }) { a ->
                CastFace(a) { onOpen(a) }
            }
        }
    }
}

@Composable
private fun CastFace(ref: PersonRef, onOpen: () -> Unit) {
    Column(
        modifier = Modifier
            .width(76.dp)
            .clip(RoundedCornerShape(14.dp))
            .opens(ref, "بازیگر", onOpen)
            .padding(top = 2.dp, bottom = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.BottomCenter) {
            // The ring appears exactly when the badge does, so both mark a person with other works
            // to open.
            PersonAvatar(ref, avatarSize = 60.dp, ring = ref.hasMore)
            if (ref.hasMore) {
                // The 6dp downward offset makes the badge overhang the ring's bottom edge; the
                // taller 10dp spacer below makes room for that overhang before the name.
                Box(modifier = Modifier.offset(y = 6.dp), contentAlignment = Alignment.TopStart) {
                    MoreBadge(ref.works - 1)
                }
            }
        }
        Spacer(Modifier.height(if (ref.hasMore) 10.dp else 7.dp))
        Text(
            ref.name,
            color = if (ref.hasMore) Color(0xF2FFFFFF) else Color(0xB8FFFFFF),
            fontWeight = if (ref.hasMore) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 3.dp),
        )
        // The role line is left out when blank, so cards in the row can differ in height; the
        // row's top alignment keeps the avatars level.
        if (ref.role.isNotBlank()) {
            Text(
                ref.role,
                color = Color(0x80FFFFFF),
                fontSize = 9.5f.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 3.dp),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DirectorsInfoRow(
    directors: List<PersonRef>,
    onOpen: (PersonRef) -> Unit,
) {
    // The label sits in a fixed 84dp column and the chips wrap in the remaining weighted width; an
    // empty director list still shows the label, with an empty flow beside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "کارگردان",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .width(84.dp)
                .padding(top = 7.dp),
        )
        FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (d in directors) {
                DirectorChip(d) { onOpen(d) }
            }
        }
    }
}

@Composable
private fun DirectorChip(ref: PersonRef, onOpen: () -> Unit) {
    val shape = RoundedCornerShape(50)
    // Whether an avatar is shown depends only on the URL, not on hasMore, so a director without an
    // image never gets the initials medallion.
    val hasImage = ref.image_url.isNotBlank()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .clip(shape)
            .then(
                if (ref.hasMore) Modifier
                    .background(Color(0x14FFFFFF))
                    .border(1.dp, Color(0x29FFFFFF), shape)
                else Modifier,
            )
            .opens(ref, "کارگردان", onOpen)
            .padding(
                start = if (hasImage) 3.dp else if (ref.hasMore) 10.dp else 0.dp,
                end = if (ref.hasMore) 4.dp else 6.dp,
                top = if (hasImage || ref.hasMore) 3.dp else 5.dp,
                bottom = if (hasImage || ref.hasMore) 3.dp else 5.dp,
            ),
    ) {
        if (hasImage) PersonAvatar(ref, avatarSize = 24.dp, ring = ref.hasMore)
        Text(
            ref.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (ref.hasMore) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (ref.hasMore) MoreBadge(ref.works - 1, small = true)
    }
}

@Composable
fun PersonFolderSheet(
    folder: PersonFolder,
    onMovie: (String) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    val p = folder.person
    // While loading, the expected count p.works sizes the placeholders; afterwards the real item
    // count is used. coerceAtLeast(0) stops a negative works value from reaching the header or the
    // placeholder count.
    val total = (if (folder.loading) p.works else folder.items.size).coerceAtLeast(0)
    SolidSheet(p.name, onClose, 0.8f) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 24.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier.padding(start = 4.dp, bottom = 14.dp, top = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = when {
                            folder.failed -> "این شخصیت بارگذاری نشد"
                            folder.loading -> "در حال بازیابی آثار…"
                            else -> "${faDigits(total)} اثر در فیلم‌پارتی"
                        },
                        color = Color.White.copy(alpha = 0.66f),
                        fontSize = 12.5f.sp,
                    )
                    PersonAvatar(p, avatarSize = 88.dp, ring = false)
                }
            }
            if (folder.loading) {
                // The placeholder count is clamped: works = 0 still shows 1 placeholder, and works
                // = 40 shows only 12.
                items(total.coerceIn(1, 12)) { PosterPlaceholder() }
            } else if (folder.failed) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 26.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "فهرست باز نشد.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.5.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "دوباره",
                            color = Color.White,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(
                                    Brush.horizontalGradient(listOf(Color(0xFFFF5F86), Color(0xFFE83250))),
                                )
                                .springPress(onClick = onRetry)
                                .padding(horizontal = 22.dp, vertical = 8.dp),
                        )
                    }
                }
            } else {
                gridItems(folder.items, key = { it.id }) { item ->
                    val isCurrent = item.is_current || (folder.currentId > 0 && item.id == folder.currentId)
                    // The sheet is closed before navigating to the item's slug.
                    val open: () -> Unit = { onClose(); onMovie(item.slug) }
                    // mergeDescendants makes the card a single accessibility node; the current
                    // title gets no Button role or click action at this level, while the others
                    // expose the same open action as a tap.
                    Box(Modifier.semantics(mergeDescendants = true) { if (!isCurrent) { role = Role.Button; onClick { open(); true } } }) {
                        CollectionPosterCard(
                            movie = item,
                            isCurrent = isCurrent,
                            currentLabel = "همین عنوان",
                            onClick = open,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PosterPlaceholder() {
    // One infinite transition per placeholder drives alpha from 0.05 to 0.11 over 850ms and back,
    // for as long as the placeholder is composed.
    val pulse = rememberInfiniteTransition(label = "folderPulse")
    val a by pulse.animateFloat(
        initialValue = 0.05f,
        targetValue = 0.11f,
        animationSpec = infiniteRepeatable(
            animation = tween(850),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "folderAlpha",
    )
    // The 2:3 poster block and the short title bar read the same animated alpha, so each
    // placeholder's two shapes pulse in step.
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(14.dp))
                .graphicsLayer { alpha = 1f }
                .background(Color.White.copy(alpha = a)),
        )
        Box(
            modifier = Modifier
                .padding(start = 2.dp, top = 7.dp)
                .size(width = 54.dp, height = 8.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = a)),
        )
    }
}
