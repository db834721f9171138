/*
 * Builds a people-discovery screen in Compose whose content is driven by a PeopleViewModel
 * obtained through the supplied VMFactory. PeopleScreen starts two effects: one calls load once,
 * and the other calls refreshOnline in a loop. It also shows any toast the view model sets, then
 * picks one body from the query and loading state. DiscoverBody splits the loaded people into a
 * horizontal card row and a vertical list, and renders online users as bubbles. FollowPill
 * forwards presses to toggleFollow, and every card, row and bubble passes a username, never an id,
 * to onUser.
 */
package co.lorrenor.app.feature.social

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.DiscoverUser
import co.lorrenor.app.data.OnlineUser
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.detail.luxGlass
import co.lorrenor.app.feature.detail.springPress
import co.lorrenor.app.ui.PeopleViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.atName
import co.lorrenor.app.ui.avatarModel
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Discover people: a search bar (two or more characters run a search) and,
 * otherwise, sections of suggested and online users with follow pills.
 */
@Composable
fun PeopleScreen(
    factory: VMFactory,
    onUser: (String) -> Unit,
    onBack: () -> Unit,
) {
    // viewModel scopes the instance to the current ViewModelStoreOwner, so the same object
    // survives recomposition and is shared by every effect and child composable below.
    val vm: PeopleViewModel = viewModel(factory = factory)

    // Initial load.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition, not on each
        // recomposition.
        vm.load()
    }

    // Online refresh every 60s while visible.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops only when the effect's coroutine is cancelled
        // as PeopleScreen leaves composition, which delay observes. refreshOnline is called at
        // once, then again after each 60 000 ms pause.
        while (true) {
            vm.refreshOnline()
            delay(60_000)
        }
    }

    val ctx = LocalContext.current
    // Keyed on the toast value, so the effect restarts when that value changes. Setting it back to
    // null after showing it clears the message, and the run for null does nothing.
    LaunchedEffect(vm.toast) {
        vm.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.toast = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        FpTopBar(onBack = onBack, title = "یافتن بقیه")
        // Search bar (glass-well fill)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(FpColor.glassWell)
                .border(1.dp, FpColor.glassBorder, RoundedCornerShape(16.dp))
                .padding(horizontal = 13.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = FpTheme.textSoft)
            Spacer(Modifier.width(8.dp))
            // The Box stacks the placeholder text over the field, and the weight gives both all
            // the width left after the icon and the spacer.
            Box(Modifier.weight(1f)) {
                // Each keystroke goes to onQuery rather than to local state, so the field shows
                // only what the view model holds in query.
                androidx.compose.foundation.text.BasicTextField(
                    value = vm.query, onValueChange = { vm.onQuery(it) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily,
                    ),
                    singleLine = true,
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(FpColor.brandBlue),
                )
                // The placeholder shows only while query is exactly empty. A query of spaces hides
                // it even though it will not trigger a search.
                if (vm.query.isEmpty()) {
                    Text("جستجوی کاربر…", fontSize = 14.sp, color = FpTheme.textOnMedia)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Search wins over every other state: with an active query, the spinner and empty state
        // are never shown. The length test uses the trimmed text, so "a " trims to length 1 and
        // falls through, while " ab" trims to 2 and shows results.
        if (vm.query.trim().length >= 2) {
            SearchResults(vm, onUser)
        } else if (vm.loading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
        } else if (vm.people.isEmpty() && vm.online.isEmpty()) {
            // Reached only when loading is false and both people and online are empty. If either
            // list has entries, the discover body is shown instead.
            EmptyState()
        } else {
            DiscoverBody(vm, onUser)
        }
    }
}

// ── Discover body ───────────────────────────────────────────────────────────

@Composable private fun DiscoverBody(vm: PeopleViewModel, onUser: (String) -> Unit) {
    // The first eight people fill the card row and the rest become list rows, so no user appears
    // in both. With 12 people that is 8 cards and 4 rows; with 5 people it is 5 cards, and the
    // new-accounts section is skipped.
    val hero = vm.people.take(8)
    val fresh = vm.people.drop(8)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Hero row
        if (hero.isNotEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    SectionTitle("تماشای مشترک", "پست‌های تازه‌شان با هم دیده شد")
                    // Items are keyed by id, so ids must be unique within this row, since lazy
                    // lists reject duplicate keys. The whole row is a single item of the outer
                    // LazyColumn.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) { items(hero, key = { it.id }) { HeroMatchCard(it, vm, onUser) } }
                }
            }
        }
        // Online row
        if (vm.online.isNotEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    SectionTitle("آنلاین", "تا چند دقیقهٔ پیش فعال بودند")
                    // Online users come from a separate list, so someone can appear here and also
                    // as a card or row above.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) { items(vm.online, key = { it.id }) { OnlineBubble(it, onUser) } }
                }
            }
        }
        // New accounts
        if (fresh.isNotEmpty()) {
            item { Column(Modifier.padding(top = 10.dp)) { SectionTitle("تازه پیوسته‌ها", "اولین قدم‌هایشان در پارتی فیلم") } }
            // Each fresh user is its own lazy item, unlike the two rows above, so these rows are
            // composed only as they scroll into view. The spacer sits inside each item to separate
            // the rows.
            items(fresh, key = { it.id }) {
                PersonRow(user = it, vm = vm, onUser = onUser)
                Spacer(Modifier.height(8.dp))
            }
        }
        item {
            Column(Modifier.padding(top = 10.dp)) { SectionTitle("همهٔ حساب‌های این هفته", "دنبالشان کن و سرنخ دسته‌بندی ببین") }
        }
    }
}

/**
 * The subtitle's start padding of 11 dp equals the 3 dp accent bar plus the 8 dp spacer, which
 * lines the subtitle up under the title text.
 */
@Composable internal fun SectionTitle(title: String, subtitle: String?) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Brush.verticalGradient(cornAccents)),
            )
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        if (subtitle != null) {
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, modifier = Modifier.padding(start = 11.dp, top = 2.dp))
        }
    }
}

/**
 * Shared by the section accent bar and the primary follow pill, so both use the same two-colour
 * gradient.
 */
private val cornAccents = listOf(Color(0xFFFF6296), Color(0xFFEC3A86))

/**
 * Fixed at 150 dp wide so the cards in the row match. A tap anywhere on the card's clickable area
 * passes the username to onUser.
 */
@Composable internal fun HeroMatchCard(user: DiscoverUser, vm: PeopleViewModel, onUser: (String) -> Unit) {
    Column(
        Modifier
            .width(150.dp)
            .luxGlass(RoundedCornerShape(FpRadius.md), fill = Color(0x0DFFFFFF))
            .clickable { onUser(user.username) }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AsyncImage(
            model = avatarModel(user.avatar_url), contentDescription = null,
            modifier = Modifier
                .size(70.dp)
                .clip(CircleShape)
                .border(1.dp, FpTheme.hairlineStrong, CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(8.dp))
        // Falls back to the username when display_name is null, empty or only whitespace, so "  "
        // shows the username. PersonRow, SearchResults and OnlineBubble use the same fallback.
        Text(user.display_name?.takeIf { it.isNotBlank() } ?: user.username, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(atName(user.username), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
        Spacer(Modifier.height(11.dp))
        FollowPill(user, vm, fillWidth = true)
    }
}

/**
 * List counterpart of HeroMatchCard, with the same name fallback and FollowPill. It lays out
 * horizontally, with a 46 dp avatar and a pill sized to its label.
 */
@Composable internal fun PersonRow(user: DiscoverUser, vm: PeopleViewModel, onUser: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(FpTheme.surfaceGhost)
            .border(1.dp, FpTheme.hairlineFaint, RoundedCornerShape(FpRadius.sm))
            .clickable { onUser(user.username) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = avatarModel(user.avatar_url), contentDescription = null,
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .border(1.dp, FpTheme.hairlineStrong, CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(11.dp))
        // The weight gives the text column the leftover width, so long names ellipsize instead of
        // pushing the pill off the row.
        Column(Modifier.weight(1f)) {
            Text(user.display_name?.takeIf { it.isNotBlank() } ?: user.username, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(atName(user.username), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        FollowPill(user, vm, fillWidth = false)
    }
}

@Composable
private fun FollowPill(user: DiscoverUser, vm: PeopleViewModel, fillWidth: Boolean) {
    // Maps follow_state to a label and a style. "accepted" and "pending" get the muted style; any
    // other value gets the gradient call-to-action style.
    val (label, primary) = when (user.follow_state) {
        "accepted" -> "دنبال می\u200cکنید" to false
        "pending" -> "درخواست شد" to false
        else -> "دنبال کردن" to true
    }
    // A 50 percent radius on every corner makes the ends fully round whatever the pill's width.
    val shape = RoundedCornerShape(50)
    // With fillWidth the pill spans its parent and needs no horizontal padding; otherwise 12 dp on
    // each side wraps the label. In all three states a press calls toggleFollow with the same
    // user.
    Box(
        (if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .clip(shape)
            .background(
                if (primary) Brush.linearGradient(cornAccents)
                else Brush.linearGradient(listOf(Color(0x1FFFFFFF), Color(0x14FFFFFF)))
            )
            .border(1.dp, if (primary) Color(0x8CFFAEC6) else FpColor.glassBorder, shape)
            .springPress { vm.toggleFollow(user) }
            .padding(horizontal = if (fillWidth) 0.dp else 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = if (primary) Color.White else FpTheme.textSoft)
    }
}

/**
 * searching is checked before the results, so any previous results are hidden while it is true. An
 * empty list once searching is false shows the not-found message.
 */
@Composable private fun SearchResults(vm: PeopleViewModel, onUser: (String) -> Unit) {
    if (vm.searching) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(Modifier.size(26.dp), color = MaterialTheme.colorScheme.primary)
        }
    } else if (vm.searchResults.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(30.dp), Alignment.Center) {
            Text("کاربری پیدا نشد.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Search rows have no follow pill and no background or border, unlike PersonRow. A tap
            // only passes the username to onUser.
            items(vm.searchResults, key = { it.id }) { user ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onUser(user.username) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = avatarModel(user.avatar_url), contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(user.display_name?.takeIf { it.isNotBlank() } ?: user.username, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(atName(user.username), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * The 62 dp width leaves 3 dp on each side of the 56 dp avatar, and the rounded clip bounds the
 * click ripple to the bubble.
 */
@Composable internal fun OnlineBubble(user: OnlineUser, onUser: (String) -> Unit) {
    Column(
        Modifier.width(62.dp).clip(RoundedCornerShape(14.dp)).clickable { onUser(user.username) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box overlays the status dot on the avatar's bottom-end corner. The dot is 14 dp: an
        // outer disc in the background colour, then 2 dp of padding leaves a 10 dp green disc
        // inside.
        Box {
            // The ring turns green and 2 dp thick when is_following or follows_me is true, so a
            // follow in either direction is enough. Otherwise it stays a 1 dp hairline.
            AsyncImage(
                model = avatarModel(user.avatar_url), contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .border(if (user.is_following || user.follows_me) 2.dp else 1.dp, if (user.is_following || user.follows_me) Color(0xFF22C55E) else FpTheme.hairlineStrong, CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
            // Green online dot ringed in the background colour.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(1.dp)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.background)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF22C55E)),
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            user.display_name?.takeIf { it.isNotBlank() } ?: user.username,
            fontSize = 11.sp, color = FpTheme.textSoft, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * PeopleScreen shows this only when no search is active, loading is false and both lists are
 * empty. It has no retry control.
 */
@Composable private fun EmptyState() {
    Column(Modifier.fillMaxSize().padding(36.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("فعلاً کسی برای نمایش نیست", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("کمی بعد دوباره سر بزن؛ این\u200cجا کاربران فعال را پیدا می\u200cکنی.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}
