/*
 * Draws the shell's floating glass tab bar from the fixed FpTabs list, one equal-width column per
 * tab. A tab is drawn selected when its route equals the active route; a null or unknown route
 * selects none. A tap hands that tab's route to onTab, and the bar keeps no state of its own. The
 * profile tab shows the member's avatar with the default drawable standing in, and the direct tab
 * adds a dot while dmBadge is above zero. The bar's height and bottom margin together make up
 * FpBottomBarHeight above the navigation bar inset.
 */
package co.lorrenor.app.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.R
import co.lorrenor.app.designsystem.glass.GlassStyles
import co.lorrenor.app.designsystem.glass.liquidGlass
import coil.compose.AsyncImage

// ---------- Bottom bar ----------

/** Height of the floating bar plus its bottom margin, above the navigation bar inset. */
val FpBottomBarHeight = 74.dp

/** The tabs in bar order; the direct tab carries the DM badge, the profile tab the avatar. */
private val FpTabs = listOf(
    FpTab(route = "home", label = "خانه", iconRes = R.drawable.ic_nav_home),
    FpTab(route = "movies", label = "فیلم‌ها", iconRes = R.drawable.ic_nav_movies),
    FpTab(route = "series", label = "سریال‌ها", iconRes = R.drawable.ic_nav_series),
    FpTab(route = "direct", label = "دایرکت", iconRes = 0, isDirect = true),
    FpTab(route = "profile", label = "پروفایل", iconRes = R.drawable.ic_avatar_default, isProfile = true),
)

/**
 * The floating glass tab bar of the shell.
 *
 * @param active       The current route; its tab is drawn selected.
 * @param memberAvatar The signed-in member's avatar URL for the profile tab; the default avatar
 *                     when null.
 * @param dmBadge      Unread direct messages; above zero the direct tab carries a dot.
 * @param onTab        Called with the tapped tab's route, also for the active tab.
 */
@Composable
fun FpBottomBar(
    active: String?,
    memberAvatar: String?,
    dmBadge: Int,
    onTab: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifiers apply in order. navigationBarsPadding lifts the bar above the system inset,
    // and the 10dp bottom padding is the margin. The height is FpBottomBarHeight minus that
    // margin, so 74dp total gives a 64dp pill plus 10dp. liquidGlass comes after the size, so the
    // glass fills only the pill. The inner 6dp horizontal padding comes after the glass, so it
    // keeps the tabs inside the glass edge.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
            .fillMaxWidth()
            .height(FpBottomBarHeight - 10.dp)
            .liquidGlass(GlassStyles.regularBar, RoundedCornerShape(FpRadius.lg))
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order of FpTabs is the bar's left-to-right order as laid out; selected and tint are
        // computed per tab and drive the icon, the label and the semantics.
        for (tab in FpTabs) {
            val selected = tab.route == active
            val tint = if (selected) FpTheme.text else FpTheme.textMuted
            // weight(1f) gives each of the five tabs an equal share of the row. indication = null
            // drops the ripple on tap. Merged semantics make a screen reader announce each column
            // as one Tab with its label and selected state, since the icons carry no description.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onTab(tab.route) }
                    .semantics(mergeDescendants = true) {
                        role = Role.Tab
                        this.selected = selected
                        contentDescription = tab.label
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A fixed 26dp box keeps every glyph on the same baseline whatever its own size.
                // It also gives the badge dot a corner to align to.
                Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                    when {
                        // When memberAvatar is null, Coil draws the fallback painter, so a
                        // signed-out or avatar-less member sees the default avatar. The
                        // transparent border on unselected tabs keeps the same 1.5dp inset, so
                        // selecting the tab does not shift the image.
                        tab.isProfile -> AsyncImage(
                            model = memberAvatar,
                            contentDescription = null,
                            placeholder = painterResource(tab.iconRes),
                            error = painterResource(tab.iconRes),
                            fallback = painterResource(tab.iconRes),
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .border(1.5.dp, if (selected) FpColor.brandRed else Color.Transparent, CircleShape),
                        )
                        // The direct tab has iconRes 0, so it must be caught here, before the else
                        // branch would pass 0 to painterResource.
                        tab.isDirect -> Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null, tint = tint, modifier = Modifier.size(21.dp))
                        else -> Icon(painterResource(tab.iconRes), contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                    }
                    // Unread direct messages: a brand dot on the glyph's corner.
                    if (tab.isDirect && dmBadge > 0) Box(
                        Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(FpColor.brandRed),
                    )
                }
                // A 3dp gap separates the glyph box from its label.
                Spacer(Modifier.height(3.dp))
                // The label is capped at one line, so a long label cannot grow the column past the
                // bar height. Bold marks the selected tab along with the brighter tint.
                Text(
                    tab.label,
                    color = tint,
                    fontSize = 10.5.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = fpFontFamily,
                    maxLines = 1,
                )
            }
        }
    }
}
