package co.lorrenor.app.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.R
import co.lorrenor.app.designsystem.glass.GlassStyles
import co.lorrenor.app.designsystem.glass.liquidGlass

// ---------- Top bar / round back button ----------

val FpBarHeight = 56.dp

@Composable
fun FpRoundButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    icon: @Composable () -> Unit,
) {
    // The whole 48dp circle takes taps, while the inner 40dp circle draws the fill and ring.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                // The label is the only spoken text, because the button shows none.
                contentDescription = label
                role = Role.Button
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (highlighted) Color(0x73000000) else Color(0x14FFFFFF))
                .border(
                    1.dp,
                    if (highlighted) Color(0x2EFFFFFF) else Color(0x1FFFFFFF),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) { icon() }
    }
}

@Composable
fun FpBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    label: String = "بازگشت",
) {
    FpRoundButton(
        label = label,
        onClick = onClick,
        modifier = modifier,
        highlighted = highlighted,
    ) { backIcon() }
}

val FpBarEdge = 12.dp

/**
 * Top bar: optional back button, then either [customTitle] or a start-aligned
 * title/subtitle column filling the remaining width, then the trailing slot.
 */
@Composable
fun FpTopBar(
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    backContentDescription: String = "بازگشت",
    horizontalPadding: Dp = FpBarEdge,
    customTitle: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = { FpTrailingSpacer() },
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = FpBarHeight)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack, both the button and its 6dp gap are left out.
        if (onBack != null) {
            FpBackButton(onClick = onBack, label = backContentDescription)
            Spacer(Modifier.width(6.dp))
        }
        // Only the default column uses this weight. customTitle runs in RowScope and must apply
        // its own weight to push trailing to the end.
        val headerMod = Modifier.weight(1f)
        if (customTitle != null) customTitle() else Column(
            modifier = headerMod,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Each line is limited to one line and ellipsized at the column's width.
            if (title != null) Text(
                title,
                color = FpTheme.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (subtitle != null) Text(
                subtitle,
                color = FpTheme.textSoft,
                fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        trailing()
    }
}

/**
 * Measures the content [by] wider on each side than the incoming bounded width
 * allows, reports the width without that outset and places the content shifted
 * left by [by], so it bleeds out on both sides.
 */
fun Modifier.fpBleed(by: Dp): Modifier = layout { measurable, constraints ->
    val px = by.roundToPx()
    // Both sides bleed, so the outset is twice the rounded amount. For example, 8dp at density 2
    // gives px = 16 and outset = 32, so a 300px bound becomes 332px.
    val outset = px * 2
    // With unbounded width, maxWidth is already Constraints.Infinity and is kept as is, since
    // adding the outset to it would overflow.
    val maxW = if (constraints.hasBoundedWidth) {
        constraints.maxWidth + outset
    } else {
        constraints.maxWidth
    }
    // minWidth grows by the same outset but is capped at maxW, because a minimum above the maximum
    // is not allowed.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = (constraints.minWidth + outset).coerceAtMost(maxW),
            maxWidth = maxW,
        )
    )
    // The reported width drops the outset again, floored at 0 for content narrower than it.
    // Placing at -px centres the extra width, so px spills past each edge.
    layout(
        (placeable.width - outset).coerceAtLeast(0),
        placeable.height,
    ) { placeable.place(-px, 0) }
}

// ---------- Glyphs and fillers of the bars ----------

/** The back arrow; mirrored in right-to-left layouts, so it points the way back. */
@Composable
private fun backIcon() {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = null,
        tint = FpTheme.text,
        modifier = Modifier.size(20.dp),
    )
}

/** Default trailing slot: as wide as a round button, so a lone title keeps its place. */
@Composable
private fun FpTrailingSpacer() {
    Spacer(Modifier.size(48.dp))
}

/** The brand mark, [size] dp square. */
@Composable
fun FpBrandLogo(size: Int, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.splash_mark),
        contentDescription = stringResource(R.string.app_name),
        modifier = modifier.size(size.dp),
    )
}

// ---------- The shell's top bar ----------

/**
 * The top bar of the top-level tabs: the tier crown (subscription, or sign-in for guests) and
 * either the brand mark or, on the profile tab, the member's name; then downloads (only when a
 * [downloadBadge] is given), wallet, notifications and search. [solid] puts glass behind the bar
 * once content scrolls under it.
 *
 * @param tier          The member's subscription tier, "none" without one; any other tier
 *                      shows the gold crown.
 * @param notifCount    Unread notifications; above zero the bell carries a dot.
 * @param profileName   Shown instead of the brand mark when [isProfile].
 * @param profileTier   The tier shown beside [profileName].
 */
@Composable
fun FpTopBar(
    tier: String,
    notifCount: Int,
    solid: Boolean,
    profileName: String?,
    profileTier: String?,
    isProfile: Boolean,
    onSearch: () -> Unit,
    onNotifications: () -> Unit,
    onProfileLogin: () -> Unit,
    onWallet: () -> Unit,
    downloadBadge: DownloadBadge?,
    onDownloads: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(bottomStart = FpRadius.md, bottomEnd = FpRadius.md)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (solid) Modifier.liquidGlass(GlassStyles.clearBar, shape) else Modifier)
            .heightIn(min = FpBarHeight)
            .padding(horizontal = FpBarEdge),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FpRoundButton(label = "اشتراک", onClick = onProfileLogin) { TierCrown(tier, 20.dp) }
        Spacer(Modifier.width(6.dp))
        if (isProfile && profileName != null) {
            Text(
                profileName,
                color = FpTheme.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (profileTier != null && profileTier != "none") {
                Spacer(Modifier.width(4.dp))
                TierCrown(profileTier, 14.dp)
            }
        } else {
            FpBrandLogo(30)
        }
        Spacer(Modifier.weight(1f))
        if (downloadBadge != null) {
            FpRoundButton(label = "دانلودها", onClick = onDownloads) { DownloadGlyph(downloadBadge) }
        }
        FpRoundButton(label = "کیف پول", onClick = onWallet) {
            Icon(painterResource(R.drawable.ic_wallet), contentDescription = null, tint = FpTheme.text, modifier = Modifier.size(19.dp))
        }
        FpRoundButton(label = "اعلان‌ها", onClick = onNotifications) {
            Box {
                Icon(Icons.Outlined.Notifications, contentDescription = null, tint = FpTheme.text, modifier = Modifier.size(20.dp))
                // Unread notifications: a brand dot on the bell's corner.
                if (notifCount > 0) Box(
                    Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(FpColor.brandRed),
                )
            }
        }
        FpRoundButton(label = "جست‌وجو", onClick = onSearch) {
            Icon(Icons.Rounded.Search, contentDescription = null, tint = FpTheme.text, modifier = Modifier.size(20.dp))
        }
    }
}

/** The crown of a tier: gold for any subscription, the plain crown for "none". */
@Composable
private fun TierCrown(tier: String, size: Dp) {
    Image(
        painter = painterResource(if (tier != "none") R.drawable.ic_crown_gold else R.drawable.ic_crown),
        contentDescription = null,
        modifier = Modifier.size(size),
    )
}

/** The download arrow, ringed by the progress when known and by a spinning ring while busy. */
@Composable
private fun DownloadGlyph(badge: DownloadBadge) {
    Box(contentAlignment = Alignment.Center) {
        val progress = badge.progress
        if (progress != null) {
            CircularProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.size(30.dp),
                color = FpColor.brandBlue,
                strokeWidth = 2.dp,
            )
        } else if (badge.busy) {
            CircularProgressIndicator(modifier = Modifier.size(30.dp), color = FpColor.brandBlue, strokeWidth = 2.dp)
        }
        Icon(Icons.Rounded.Download, contentDescription = null, tint = FpTheme.text, modifier = Modifier.size(19.dp))
    }
}
