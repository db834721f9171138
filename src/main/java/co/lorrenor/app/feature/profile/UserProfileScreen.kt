/*
 * Renders a user's profile page in Jetpack Compose and routes its taps either to
 * UserProfileViewModel or to the caller's navigation callbacks. UserProfileScreen loads the
 * profile for the given username and switches on vm.state between a spinner, ErrorState and
 * UserProfileBody. It layers sheets on top, most opened by view-model fields such as giftOpen,
 * peopleSheet, openedList, reactionPickerOpen and filmPicker, and the overflow sheet by a local
 * moreOpen flag. The body is a LazyColumn filled by userProfileBodyContent in order: header,
 * action row, then either a private notice or a two-column grid of list cards, then a footer. Most
 * account-bound taps check session.isLoggedIn() first and call onLogin otherwise.
 */
package co.lorrenor.app.feature.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.data.Relationship
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.data.WpTitleItem
import co.lorrenor.app.designsystem.FpBackButton
import co.lorrenor.app.designsystem.FpMuted
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.detail.ListLikeChip
import co.lorrenor.app.feature.direct.FilmPickerSheet
import co.lorrenor.app.feature.direct.ReadyTitlePickerSheet
import co.lorrenor.app.feature.push.PushPermission
import co.lorrenor.app.feature.social.ReactionPickerGrid
import co.lorrenor.app.ui.AvatarImage
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.atName
import coil.compose.AsyncImage
import java.util.Locale

// Profile screen of another user: loads the profile, shows the loading, error
// or ready state, and hosts its sheets (more, gift, people, list, reactions, film picker).
@Composable
fun UserProfileScreen(
    factory: VMFactory,
    session: SessionViewModel,
    username: String,
    onBack: () -> Unit,
    onMessage: (conversationId: Int, title: String) -> Unit,
    onLogin: () -> Unit,
    onUser: (String) -> Unit,
    onMovie: (String) -> Unit,
    onGiftCheckout: (String, String) -> Unit,
    onPick: (String) -> Unit = {},
    onDone: () -> Unit = {},
) {
    // viewModel() resolves the instance from the nearest ViewModelStoreOwner using the given
    // factory, so recompositions reuse the same view model and whatever it has already loaded.
    val vm: UserProfileViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    // Keyed by username: the load runs on first composition and again whenever a different
    // username is passed, and the effect for the previous username is cancelled.
    LaunchedEffect(username) { vm.load(username) }
    // Keyed by the message itself: a non-null toast is shown once and then reset to null, which
    // restarts the effect with nothing to show; after the reset, the same text can be posted and
    // shown again.
    LaunchedEffect(vm.toast) { vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.toast = null } }

    // Held with remember, not rememberSaveable, so an open overflow sheet does not survive a
    // configuration change.
    var moreOpen by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Binding vm.state to st lets each branch read the smart-cast subtype's own fields
        // (message, profile).
        when (val st = vm.state) {
            is UserProfileState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color(0xFFFF4D7B)) }
            is UserProfileState.Error -> ErrorState(st.message, onBack)
            is UserProfileState.Ready -> UserProfileBody(
                profile = st.profile, vm = vm, session = session,
                onBack = onBack, onMessage = onMessage, onLogin = onLogin, onMore = { moreOpen = true },
            )
        }
    }

    if (moreOpen) {
        // The flag can be set while the state is not Ready; p is then null and the sheet falls
        // back to the unblocked labels.
        val p = (vm.state as? UserProfileState.Ready)?.profile
        // The == true comparison treats a missing relationship as not blocked, which picks the
        // block label over the unblock one.
        val blocked = p?.relationship?.is_blocked == true
        // Each action calls the view model first and then clears moreOpen, so the sheet closes
        // after the request has been issued.
        MoreSheet(
            blocked = blocked,
            onDismiss = { moreOpen = false },
            onBlock = { vm.toggleBlock(); moreOpen = false },
            onReport = { vm.report(); moreOpen = false },
        )
    }

    // giftOpen alone is not enough: the sheet also needs a Ready profile, so outside Ready nothing
    // is drawn even though the flag stays set.
    if (vm.giftOpen) {
        val p = (vm.state as? UserProfileState.Ready)?.profile
        if (p != null) {
            // Picking a plan goes through giftPlanChosen, which closes this sheet before handing
            // the plan key to onGiftCheckout.
            GiftSubscriptionSheet(
                to = p,
                plans = vm.plans,
                loading = vm.plansLoading,
                onClose = { vm.closeGift() },
                onPick = { planId -> giftPlanChosen(vm, onGiftCheckout, p, planId) },
            )
        }
    }

    // People sheet — followers/following list, tap a person to open theirs
    vm.peopleSheet?.let { kind ->
        val title = if (kind == "followers") "دنبال‌کننده‌ها" else "دنبال‌شونده‌ها"
        // Any kind other than "followers" gets the following title, so only those two strings are
        // meant to reach openPeople. A tap on a person closes the sheet before navigating to them.
        PeopleSheet(
            title = title,
            people = vm.people,
            loading = vm.peopleLoading,
            onUser = { u -> vm.closePeople(); onUser(u) },
            onDismiss = { vm.closePeople() },
        )
    }

    // List detail — sheet for an opened list
    val opened = vm.openedList
    // opened is read once per composition; the like and movie lambdas below capture this
    // snapshot's id and items.
    if (opened != null) {
        // A blank list title falls back to a fixed label; the sheet takes 82% of the height.
        SolidSheet(title = opened.title.ifBlank { "لیست" }, onClose = { vm.closeList() }, heightFraction = 0.82f) {
            Column {
                // Liking needs an account: a logged-out user is sent to onLogin and the view model
                // is not called.
                ListLikeChip(
                    active = opened.is_liked,
                    count = opened.like_count,
                    onClick = {
                        if (!session.isLoggedIn()) onLogin() else vm.toggleListLike(opened.id)
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // The items arrive after the placeholder; a spinner shows while they load.
                if (vm.listLoading) CircularProgressIndicator(Modifier.padding(16.dp).size(22.dp), color = Color(0xFFFF4D7B), strokeWidth = 2.dp)
                // The body is drawn even while loading, with whatever items the opened list
                // already holds. Tapping a movie closes the list sheet first, so it is not left
                // open behind the movie page.
                ListDetailBody(
                    movies = opened.items,
                    onMovie = { m -> vm.closeList(); onMovie(m.slug) },
                )
            }
        }
    }

    // Reaction picker sheet
    if (vm.reactionPickerOpen) {
        // Half-height sheet; dismissing it goes through closeReactionPicker.
        SolidSheet(title = "یک واکنش بفرست", onClose = { vm.closeReactionPicker() }, heightFraction = 0.5f) {
            // The picked reaction type goes straight to sendReaction.
            ReactionPickerGrid(onPick = { type -> vm.sendReaction(type) })
        }
    }

    // Film picker — suggest a film, or pick one to watch together
    val st = vm.state
    // profile is null outside Ready, so the picker titles below end with an empty name; otherwise
    // a blank display_name falls back to the username.
    val profile = (st as? UserProfileState.Ready)?.profile
    // filmPicker is a mode string: "suggest" and "together" each open their own picker, and any
    // other value, null included, shows nothing. Both pickers share busyMovie to mark the title
    // whose request is in flight.
    when (vm.filmPicker) {
        "suggest" -> FilmPickerSheet(
            container = factory.container,
            onPick = { _, movie -> vm.suggestFilm(movie.id, movie.title_fa.ifBlank { movie.title_en }) },
            onClose = { vm.closeFilmPicker() },
            title = "پیشنهاد فیلم به ${profile?.display_name?.ifBlank { profile.username } ?: ""}",
            hint = "اسم فیلم یا سریالی که می‌خواهی پیشنهاد کنی را بنویس؛ در گفتگویتان می‌رسد.",
            busyId = vm.busyMovie,
        )
        "together" -> ReadyTitlePickerSheet(
            container = factory.container,
            title = "تماشا با ${profile?.display_name?.ifBlank { profile.username } ?: ""}",
            busyId = vm.busyMovie,
            onPick = { item ->
                // The room code opens the party (onPick); a missing subscription hands off to
                // onDone. A failure keeps the picker open for another try.
                watchTogetherChosen(vm, ctx, onDone, onPick, item)
            },
            onClose = { vm.closeFilmPicker() },
        )
        else -> Unit
    }
}

// Gift plan picked: close the gift sheet, then pass the plan key together
// with the profile's username.
private fun giftPlanChosen(
    model: UserProfileViewModel,
    onPlanChosen: (String, String) -> Unit,
    dto: ProfileDto,
    plan: String,
) {
    // Closing comes first, so the gift sheet is gone before the checkout callback navigates away.
    model.closeGift()
    // Argument order matches onGiftCheckout: plan key first, recipient username second.
    onPlanChosen(plan, dto.username)
}

// Starts a watch-together room for the title; on success shows the returned
// note and passes the room code on.
private fun watchTogetherChosen(
    model: UserProfileViewModel,
    context: Context,
    brief: () -> Unit,
    onOpenHost: (String) -> Unit,
    item: WpTitleItem,
) {
    // Three arguments: the title, a success callback receiving a room code and a label, and the
    // onDone callback passed through unchanged as the third.
    model.watchTogether(
        item,
        { code, label ->
            Toast.makeText(context, label, Toast.LENGTH_LONG).show()
            // The long toast with the label is posted before navigating, so it stays visible over
            // the party screen.
            onOpenHost(code)
        },
        brief,
    )
}

// Profile page as a LazyColumn with a 40dp bottom content padding.
@Composable
private fun UserProfileBody(
    profile: ProfileDto,
    vm: UserProfileViewModel,
    session: SessionViewModel,
    onBack: () -> Unit,
    onMessage: (Int, String) -> Unit,
    onLogin: () -> Unit,
    onMore: () -> Unit,
) {
    // The 40dp bottom padding lets the last row scroll clear of the screen edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 40.dp),
    ) {
        // The receiver scope is passed as an explicit argument; note that the helper takes onLogin
        // before onBack, unlike this function's parameter order.
        userProfileBodyContent(profile, vm, session, onLogin, onBack, onMore, onMessage, this)
    }
}

/**
 * Adds the page's lazy items in order: header, action bar, then either the private notice or the
 * list section, then the footer. The early return for non-viewable profiles skips both the list
 * section and the footer item.
 */
private fun userProfileBodyContent(
    p: ProfileDto,
    vm: UserProfileViewModel,
    session: SessionViewModel,
    onLogin: () -> Unit,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onMessage: (Int, String) -> Unit,
    lazyScope: LazyListScope,
) {
    // 1 — هدر پروفایل (سربرگ + نوار عنوان/دکمه‌ها زیر status bar).
    lazyScope.item {
        // Both children of the Box share TopStart alignment, so the title bar column is drawn over
        // the top of the header block instead of below it.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The first count is the view model's listCount rather than a field of the profile;
            // follower and following counts come from p.counts. The people sheets open unless
            // follow_lists_visible is explicitly false; a missing relationship allows them.
            ProfileHeaderBlock(
                coverUrl = p.cover_url,
                displayName = p.display_name,
                bio = p.bio,
                reviewCount = vm.listCount,
                followerCount = p.counts.followers,
                followingCount = p.counts.following,
                avatarContent = { ProfileAvatar(avatarUrl = p.avatar_url, size = 80.dp) },
                subLinkContent = {},
                onFollowersClick = {
                    if (p.relationship?.follow_lists_visible != false) vm.openPeople("followers")
                },
                onFollowingClick = {
                    if (p.relationship?.follow_lists_visible != false) vm.openPeople("following")
                },
            )
            // statusBarsPadding pushes only the title bar below the status bar, while the header's
            // cover still draws up under it.
            Column(
                modifier = Modifier.statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The gift button appears only on someone else's profile whose tier is "none"; for
                // the own profile or a paid tier onGift is null and ProfileTitleBar leaves the
                // button out.
                ProfileTitleBar(
                    username = p.username,
                    tier = p.tier,
                    // ناوبری برگشت.
                    back = { FpBackButton(onBack, Modifier, true) },
                    more = {
                        FpRoundButton("بیشتر", onClick = onMore, highlighted = true) {
                            // No content description is given for the icon; the button's label is
                            // passed to FpRoundButton.
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                    },
                    onGift = if (!p.is_self && p.tier == "none")
                        {
                            {
                                // Opening the gift sheet needs an account; otherwise the tap goes
                                // to onLogin.
                                if (session.isLoggedIn()) vm.openGift() else onLogin()
                            }
                        } else {
                            null
                        },
                )
            }
        }
    }

    // 2 — نوار عمل: وضعیت آنلاین + ردیف دکمه‌های عمل.
    lazyScope.item {
        // The 8dp spacer and online line appear only when the profile both exposes its status and
        // is online. Otherwise the 16dp gap comes directly before the action row.
        if (p.online.visible && p.online.is_online) {
            // Both flags must hold: a visible but offline status, or an online but hidden one,
            // shows no online line.
            Spacer(Modifier.height(8.dp))
            OnlineLine()
        }
        Spacer(Modifier.height(16.dp))
        // ActionRow also draws the mutual-follow and followed-by lines under the buttons, inside
        // this same item.
        ActionRow(p, session, vm, onMessage, onLogin)
        Spacer(Modifier.height(20.dp))
    }

    // A profile the viewer cannot see gets only the private notice after the header and action
    // bar.
    if (!p.can_view) {
        // پروفایل قابل مشاهده نیست → لیست‌ها مخفی.
        lazyScope.item { PrivateNotice(p.username) }

        return
    }

    // An empty lists collection shows the empty-state text instead of the header and grid, even on
    // a viewable profile.
    if (vm.lists.isEmpty()) {
        lazyScope.item { EmptyListsItem() }
    } else {
        // «لیست‌های X» با تعداد لیست‌ها، سر فهرستِ لیست‌ها.
        lazyScope.item {
            // The header count is vm.lists.size, the number of cards in the grid, while the header
            // block shows vm.listCount. A blank display name falls back to the username.
            SectionHeader(
                "لیست‌های " + p.display_name.ifBlank { p.username },
                vm.lists.size,
            )
        }

        // گرید دولستونه — هر سطر تا ۲ لیست کنار هم.
        val rows = vm.lists.chunked(2)

        // Keyed by row index, so each index maps to one chunk of up to two lists; a single card
        // is paired with an equally weighted spacer.
        lazyScope.items(rows.size) { r ->
        val list = rows[r]
        // rows comes from chunked(2): for example, 5 lists give 3 rows of sizes 2, 2 and 1, and
        // the last row gets the filler spacer below.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card takes weight 1f, so two cards split the row width equally after the 12dp
            // gap.
            list.forEach { card ->
                ListCard(
                    title = card.title,
                    count = card.item_count,
                    posters = card.covers,
                    chipActive = card.is_liked,
                    chipCount = card.like_count,
                    onClick = { vm.openList(card) },
                    onChipClick = {
                        if (!session.isLoggedIn()) onLogin() else vm.toggleListLike(card.id)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            // The spacer takes the second half of the row, keeping a lone card at the same width
            // as its neighbours above.
            if (list.size == 1) Spacer(Modifier.weight(1f))
        }
        }
    }

    // Reached only for viewable profiles, because the private branch returns before this point.
    lazyScope.item { ProfileFooterItem() }
}

/**
 * A 38dp round button on a translucent black fill with a hairline border; clipping before
 * background and clickable keeps the fill and the press ripple circular.
 */
@Composable
private fun CircleButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .border(1.dp, FpTheme.hairline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
internal fun MoreDots() {
    // Draws a vertical row of three white dots centred horizontally; in the 16dp canvas their
    // centres sit at 3.2, 8 and 12.8dp from the top.
    Canvas(Modifier.size(16.dp)) {
        // The radius is converted to pixels inside the draw scope, because drawCircle works in
        // pixels.
        val r = 1.7.dp.toPx()

        for (ty in listOf(0.2f, 0.5f, 0.8f)) {
            drawCircle(Color.White, r, Offset(size.width / 2f, size.height * ty))
        }
    }
}

@Composable
internal fun OnlineLine() {
    // A small dot and the online label, both in the theme's success colour, spaced 6dp apart.
    Row(
        Modifier.padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(FpTheme.success),
        )
        Text("آنلاین", color = FpTheme.success, fontSize = 12.sp, fontFamily = fpFontFamily)
    }
}

@Composable
private fun ActionRow(
    dto: ProfileDto,
    model: SessionViewModel,
    vm: UserProfileViewModel,
    openChat: (Int, String) -> Unit,
    onLogin: () -> Unit,
) {
    // relationship may be null, for example when there is no account; every check below is
    // null-safe, and a null relationship leads to the plain follow label.
    val rel = dto.relationship
    val state = rel?.following_status
    // Order matters: an accepted or pending status wins over follows_me, so a user who follows
    // back still sees the following label, while follows_me only changes the label when the viewer
    // is not yet following.
    val label = when {
        state == "accepted" -> "دنبال می‌کنی"
        state == "pending" -> "درخواست ارسال شد"
        rel?.follows_me == true -> "دنبال کردن متقابل"
        else -> "دنبال کردن"
    }
    // The gradient style marks the call to follow: it is used whenever no follow is accepted or
    // pending, including a null status.
    val filled = state != "accepted" && state != "pending"
    // The context is needed by followClickAction to ask for push permission.
    val context = androidx.compose.ui.platform.LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Follow / unfollow.
        PrimaryAction(label, filled, Modifier.weight(1f)) {
            // One toggle serves follow, unfollow and withdrawing a pending request.
            followClickAction(model, rel, context, vm, onLogin)
        }
        // The right half is split again between the message button and the round overflow button.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Message.
            PrimaryAction("پیام", false, Modifier.weight(1f)) {
                // The user's id and name go straight to `openChat`.
                messageClickAction(model, openChat, dto, onLogin)
            }
            // Overflow menu: film picks and reactions.
            androidx.compose.foundation.layout.Box {
                // Open state is local to this composition, so the menu closes if ActionRow leaves
                // the composition.
                val open = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
                // The round button only opens the menu; the menu items do the actual work.
                CircleButton({ open.value = true }) {
                    androidx.compose.material3.Icon(
                        Icons.Filled.MoreHoriz,
                        "پیشنهاد بیشتر",
                        tint = FpMuted,
                        modifier = Modifier.size(18.dp),
                    )
                }
                // Placed inside the same Box as the button, so the menu anchors to it; dismissing
                // by tapping outside clears the flag.
                androidx.compose.material3.DropdownMenu(open.value, { open.value = false }) {
                    // Picking a film to watch together is offered only when the follow has been
                    // accepted.
                    if (state == "accepted") {
                        androidx.compose.material3.DropdownMenuItem(
                            text = { Text("فیلمی برای او انتخاب کنید") },
                            onClick = { open.value = false; vm.openFilmPicker("together") },
                        )
                    }
                    // Suggesting a film carries no relationship condition.
                    androidx.compose.material3.DropdownMenuItem(
                        text = { Text("فیلم پیشنهاد دهید") },
                        onClick = { open.value = false; vm.openFilmPicker("suggest") },
                    )
                    // Send a reaction, unless the account disallows reactions.
                    if (rel == null || rel.allow_reactions) {
                        // Shown when there is no relationship data or the account allows
                        // reactions.
                        androidx.compose.material3.DropdownMenuItem(
                            text = { Text("ارسال واکنش") },
                            onClick = { open.value = false; vm.openReactionPicker() },
                        )
                    }
                }
            }
        }
    }
    // Shown when both sides follow each other.
    if (rel?.follows_me == true && rel.following_status == "accepted") {
        // The mutual-follow note is spaced 9dp below the buttons.
        Spacer(Modifier.height(9.dp))
        Text(
            "تو را دنبال می‌کند",
            Modifier.padding(horizontal = 18.dp),
            color = Color(0x8AFFFFFF), fontSize = 11.5.sp, fontFamily = fpFontFamily,
        )
    }
    // Nothing is drawn when followed_by is null or empty; otherwise the names are joined with the
    // Persian comma.
    rel?.followed_by?.takeIf { it.isNotEmpty() }?.let { names ->
        Spacer(Modifier.height(6.dp))
        // Dimmer and smaller than the mutual-follow line above it.
        Text(
            "توسط ${names.joinToString("، ")} دنبال می‌شود",
            Modifier.padding(horizontal = 18.dp),
            color = Color(0x7AFFFFFF), fontSize = 11.sp, fontFamily = fpFontFamily,
        )
    }
}

/**
 * Follow tap handler: a logged-out user goes to onLogin; otherwise the view model toggles the
 * follow.
 */
private fun followClickAction(
    model: SessionViewModel,
    relationship: Relationship?,
    context: Context,
    model1: UserProfileViewModel,
    onLogin: () -> Unit,
) {
    if (model.isLoggedIn()) {
        // Push permission is requested only for a new follow, when the status is "none" or there
        // is no relationship, and the request is issued before toggleFollow, not when unfollowing
        // or withdrawing a request.
        if (relationship?.following_status == "none" || relationship == null) PushPermission.askInContext(context)
        model1.toggleFollow()
    } else onLogin()
}

/**
 * Message tap handler: when logged out, onLogin runs instead of opening the chat.
 */
private fun messageClickAction(
    model: SessionViewModel,
    onMessage: (Int, String) -> Unit,
    dto: ProfileDto,
    onLogin: () -> Unit,
) {
    if (model.isLoggedIn()) onMessage(dto.id, dto.username) else onLogin()
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sets the flag to true only for a logged-in user; otherwise it calls onLogin and leaves the flag
 * as it was.
 */
private fun requestAfterLogin(model: SessionViewModel, onLogin: () -> Unit, state: MutableState<Boolean>) {
    if (model.isLoggedIn()) writeBooleanState(state, true) else onLogin()
}

@Composable
private fun PrimaryAction(label: String, filled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same shape is used for clipping and for the border, so the outline follows the rounded
    // corners of the fill.
    val shape = RoundedCornerShape(13.dp)
    // The filled style uses a four-stop gradient with a transparent border and white text; the
    // plain style uses surface3 with a faint border and slightly dimmed text.
    val background = if (filled) {
        Modifier.background(
            Brush.linearGradient(
                listOf(
                    Color(0xFFFFB347),
                    Color(0xFFFF7A45),
                    Color(0xFFFF4D7B),
                    Color(0xFFE02E8A)
                )
            )
        )
    } else {
        Modifier.background(FpTheme.surface3)
    }
    // Clip comes before the background so the gradient is rounded; padding comes after clickable,
    // so the padded area is part of the tap target.
    Box(
        modifier =
            modifier
                .clip(shape)
                .then(background)
                .border(1.dp, if (filled) Color.Transparent else Color(0x1FFFFFFF), shape)
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (filled) Color.White else Color(0xE6FFFFFF), fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
    }
}

@Composable
internal fun SectionHeader(title: String, count: Int) {
    // The title takes all remaining width with weight 1f and is cut to one line with an ellipsis,
    // so a long title never pushes the count off the row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            Modifier.weight(1f),
            color = FpTheme.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fpFontFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The count is shown in Persian digits via faCount.
        Text(faCount(count), color = Color(0x8AFFFFFF), fontSize = 12.sp, fontFamily = fpFontFamily)
    }
}

@Composable
internal fun ListCard(
    title: String,
    count: Int,
    posters: List<String>,
    chipActive: Boolean,
    chipCount: Int,
    onClick: () -> Unit,
    onChipClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card is two stacked parts: a clickable upper part that opens the list, and a separate
    // chip row, so tapping the like chip does not also open the list.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x0FFFFFFF))
            .border(1.dp, FpTheme.hairlineFaint, RoundedCornerShape(18.dp)),
    ) {
        Column(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(12.dp),
        ) {
            // Mosaic thumb: up to 4 posters stacked with shift.
            Box(modifier = Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) {
                // Drawn in reverse so the first poster sits on top.
                val rev = posters.take(4).reversed()
                // Only the first four posters are used.
                rev.forEachIndexed { idx, url ->
                    val shift = (posters.take(4).size - 1 - idx) * 16
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = shift.dp)
                            .size(62.dp, 93.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(FpTheme.surface3),
                        contentScale = ContentScale.Crop,
                    )
                }
                // With no posters, a single empty frame keeps the card's mosaic area from being
                // blank.
                if (posters.isEmpty()) {
                    Box(modifier = Modifier.size(62.dp, 92.dp).clip(RoundedCornerShape(9.dp)).background(FpTheme.surface3))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = title,
                color = FpTheme.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // The item count is shown in Persian digits followed by a fixed word.
            Text(
                text = "${faCount(count)} اثر",
                color = Color(0x7AFFFFFF),
                fontSize = 11.sp,
                fontFamily = fpFontFamily,
            )
        }
        // The like chip is pushed to the end of its own row, below the clickable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            ListLikeChip(active = chipActive, count = chipCount, onClick = onChipClick)
        }
    }
}

/**
 * حساب خصوصی: به‌جای لیست‌ها و نوار آمار، نشان قفل در مرکز
 * همراه با پیام درخواست دنبال‌کردن.
 */
@Composable
private fun PrivateNotice(firstName: String) {
    // Receives the profile's username in the firstName parameter; atName() formats it inside the
    // message.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 34.dp, vertical = 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The lock drawing is 88dp here; PadlockMark scales every part from this size.
        PadlockMark(88.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            "حساب خصوصی",
            color = FpTheme.text, fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 16.sp,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = "برای دیدن لیست‌ها و فعالیت ${firstName.atName()}، درخواست دنبال‌کردن بفرستید.",
            color = Color(0x8AFFFFFF), fontFamily = fpFontFamily, fontSize = 12.5.sp,
            textAlign = TextAlign.Center, lineHeight = 26.sp,
        )
    }
}

/** نشان قفل: هاله، حلقهٔ کمانی، بدنهٔ گرد با شیب و سوراخ کلید. */
@Composable
private fun PadlockMark(size: Dp = 88.dp) {
    // Every measure below is a fraction of the canvas, so the drawing scales with size. Worked in
    // dp for 88dp: the halo is a radial gradient with radius 44 around the centre.
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f

        // هاله
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x1FFFFFFF), Color(0x0AFFFFFF), Color.Transparent),
                center = Offset(cx, cy), radius = w * 0.5f,
            ),
            center = Offset(cx, cy), radius = w * 0.5f,
        )

        // At 88dp the body is 40.48 wide and 33.44 tall, starting at x 23.76 and y 40.48, so it
        // ends at 73.92.
        val bodyW = w * 0.46f
        val bodyH = h * 0.38f
        val bodyX = (w - bodyW) / 2f
        val bodyY = h * 0.46f
        // Shackle stroke width is 5.5% of the width, 4.84dp at 88dp.
        val stroke = w * 0.055f

        // حلقهٔ قفل — نیم‌دایرهٔ بالایی.
        val shW = bodyW * 0.62f
        // At 88dp the shackle oval is about 25.10 wide and 22.07 tall, with its top-left corner at
        // about (31.45, 20.68).
        val shH = bodyH * 0.66f
        val shX = (w - shW) / 2f
        val shY = h * 0.235f
        val ring = Stroke(width = stroke, cap = StrokeCap.Round)
        // Starting at 180° and sweeping 180° draws the upper half of that oval, ending at its
        // middle height, about 31.72dp at 88dp. The legs then run from there down to about
        // 47.84dp, inside the body.
        drawArc(
            color = Color(0xCCE8F0FF), startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(shX, shY), size = Size(shW, shH), style = ring,
        )
        // دو پایهٔ حلقه تا درون بدنه.
        listOf(shX, shX + shW).forEach { x ->
            drawLine(
                color = Color(0xCCE8F0FF), start = Offset(x, shY + shH / 2f),
                end = Offset(x, bodyY + bodyH * 0.22f), strokeWidth = stroke, cap = StrokeCap.Round,
            )
        }

        // بدنهٔ قفل با شیب عمودی و لبهٔ روشن.
        val body = CornerRadius(w * 0.085f, w * 0.085f)
        // The body is drawn after the shackle, so its fill covers the lower ends of the legs that
        // reach into it. Its corner radius is 8.5% of the width, 7.48dp at 88dp.
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF2A3346), Color(0xFF151B27)),
                startY = bodyY, endY = bodyY + bodyH,
            ),
            topLeft = Offset(bodyX, bodyY), size = Size(bodyW, bodyH), cornerRadius = body,
        )
        // A second pass over the same rectangle draws only a thin gradient outline, about 1.23dp
        // wide at 88dp.
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(Color(0x59FFFFFF), Color(0x1AFFFFFF)),
            ),
            topLeft = Offset(bodyX, bodyY), size = Size(bodyW, bodyH), cornerRadius = body,
            style = Stroke(width = w * 0.014f),
        )

        // سوراخ کلید: دایره و دنبالهٔ ذوزنقه‌ای زیرش.
        val r = bodyW * 0.135f
        // At 88dp the keyhole circle has a radius of about 5.46dp and sits at y about 53.86, 40%
        // down the body.
        val ky = bodyY + bodyH * 0.4f
        drawCircle(color = Color(0xE6FFC876), radius = r, center = Offset(cx, ky))
        // The tail is a trapezoid under the keyhole circle: at 88dp it is about 6.78dp wide at y
        // 56.86 and narrows to about 3.72dp at y 63.89, still above the body's lower edge at
        // 73.92.
        val stem = Path().apply {
            moveTo(cx - r * 0.62f, ky + r * 0.55f)
            lineTo(cx + r * 0.62f, ky + r * 0.55f)
            lineTo(cx + r * 0.34f, ky + bodyH * 0.3f)
            lineTo(cx - r * 0.34f, ky + bodyH * 0.3f)
            close()
        }
        drawPath(stem, Color(0xE6FFC876))
    }
}

/** حالتِ خطا: پیام و دکمهٔ بازگشت. */
@Composable
private fun ErrorState(message: String, onClick: () -> Unit) {
    // The message and the back button are centred in the whole screen with 34dp padding; the
    // button uses the filled gradient style.
    Column(
        modifier = Modifier.fillMaxSize().padding(34.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message, color = FpTheme.textSoft, fontFamily = fpFontFamily,
            fontSize = 13.5.sp, textAlign = TextAlign.Center, lineHeight = 27.sp,
        )
        Spacer(Modifier.height(16.dp))
        PrimaryAction("بازگشت", true, onClick = { onClick() })
    }
}

// Draws one selectable gift subscription plan row with its title, subtitle, price
// and the recipient line.
@Composable private fun GiftPlanRow(plan: SubscriptionPlan, recipientName: String, onClick: () -> Unit) {
    // Featured plans get a gold-tinted fill and a stronger gold border; clickable sits before the
    // padding, so the whole card, padding included, is the tap target.
    Column(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(
            if (plan.is_featured) Color(0x1FFFC84F) else Color(0x0FFFFFFF)
        )
        .border(
            1.dp,
            if (plan.is_featured) Color(0x4DFFC84F) else Color(0x1AFFFFFF),
            RoundedCornerShape(16.dp)
        )
        .clickable { onClick() }
        .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(plan.title, color = FpTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
                if (plan.subtitle.isNotBlank()) {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(plan.subtitle, color = Color(0x8AFFFFFF), fontSize = 11.sp, fontFamily = fpFontFamily)
                }
            }
            // The price is shown only when base_price_toman is above zero, with Persian digits and
            // thousands marks via faPrice.
            if (plan.base_price_toman > 0) {
                Text("${faPrice(plan.base_price_toman)} تومان", color = Color(0xFFFFC84F), fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
            }
        }
        Spacer(modifier = Modifier.height(11.dp))
        // The gradient band is not clickable on its own; taps on it fall through to the clickable
        // column around it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFFFFB347), Color(0xFFFF7A45), Color(0xFFFF4D7B), Color(0xFFE02E8A))
                    )
                )
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("هدیه به $recipientName", color = FpTheme.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Overflow sheet for another user's profile: block/unblock and report.
@Composable
private fun MoreSheet(blocked: Boolean, onDismiss: () -> Unit, onBlock: () -> Unit, onReport: () -> Unit) {
    // A short sheet, 36% of the height, with two rows.
    SolidSheet("این کاربر", onDismiss, 0.36f) {
        Column(Modifier.fillMaxWidth()) {
            // Block is drawn in the danger colour and unblock in the neutral colour, so the colour
            // flips with the label.
            SheetRow(if (blocked) "رفع مسدودی" else "مسدود کردن", onBlock, danger = !blocked)
            SheetRow("گزارش کاربر", onReport, danger = true)
        }
    }
}

@Composable
private fun SheetRow(text: String, onClick: () -> Unit, danger: Boolean = false) {
    // The clickable area spans the full width, padding included, because clickable comes before
    // padding.
    Text(text, color = if (danger) Color(0xFFFF5C70) else Color(0xE6FFFFFF), fontSize = 14.5.sp, fontFamily = fpFontFamily,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 15.dp))
}

// PeopleSheet: a solid sheet that shows a loading spinner, an empty-state message,
// or a lazy list of people.

@Composable
private fun PeopleSheet(
    title: String, people: List<UserCardDto>, loading: Boolean,
    onUser: (String) -> Unit, onDismiss: () -> Unit,
) {
    // Loading is checked first, so the spinner hides an empty list while the people are still
    // being fetched.
    SolidSheet(title = title, onClose = onDismiss, heightFraction = 0.72f) {
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFFFF4D7B), strokeWidth = 2.dp)
            }
            people.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("فهرست خالی است.", color = Color(0x7AFFFFFF), fontSize = 13.sp,
                    fontFamily = fpFontFamily)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // No key is passed, so rows are tracked by position; a tap hands onUser only the
                // person's username, not the whole card.
                items(people) { UserCardRow(it) { onUser(it.username) } }
            }
        }
    }
}

/**
 * Sheet for gifting a subscription: shows the recipient and the available plans;
 * picking a plan passes its plan key to [onPick].
 */
@Composable
private fun GiftSubscriptionSheet(
    to: ProfileDto,
    plans: List<SubscriptionPlan>,
    loading: Boolean,
    onClose: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The recipient's name falls back to the username when display_name is blank, and the same
    // value is passed to every plan row.
    val name = to.display_name.ifBlank { to.username }
    // The content column scrolls, so a long plan list stays reachable inside the 82% sheet.
    SolidSheet("هدیه اشتراک", onClose, 0.82f) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 18.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0x14FFC84F))
                    .border(1.dp, Color(0x3DFFC84F), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Gender is passed as null, so a blank avatar URL gets the default art chosen
                // without it.
                ProfileAvatar(to.avatar_url, null, 44.dp)
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("این هدیه برای", color = FpTheme.textSoft, fontFamily = fpFontFamily, fontSize = 10.5.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(name, color = FpTheme.text, fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(to.username.atName(), color = Color(0x8AFFFFFF), fontFamily = fpFontFamily, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "اشتراک روی حساب $name فعال می‌شود و پرداخت از حساب تو انجام می‌گیرد.",
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                color = FpTheme.textMuted, fontFamily = fpFontFamily, fontSize = 11.5.sp, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(16.dp))
            when {
                // Loading wins over an empty list, and an empty list shows the no-plans text
                // instead of rows.
                loading -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.size(24.dp),
                        color = Color(0xFFFF4D7B), strokeWidth = 2.dp,
                    )
                }
                plans.isEmpty() -> Text(
                    "پلنی برای هدیه در دسترس نیست.",
                    Modifier.fillMaxWidth().padding(24.dp),
                    color = Color(0x8AFFFFFF), fontFamily = fpFontFamily, fontSize = 12.5.sp, textAlign = TextAlign.Center,
                )
                else -> Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                    // Each row forwards only its plan_key to onPick, with 9dp between rows.
                    plans.forEach { plan ->
                        GiftPlanRow(plan, name) { onPick(plan.plan_key) }
                        Spacer(Modifier.height(9.dp))
                    }
                }
            }
        }
    }
}

/**
 * One row of a people sheet: avatar, username and display name; tapping it calls [onClick].
 */
@Composable
internal fun UserCardRow(user: UserCardDto, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the tap target.
    val tapModifier = Modifier
        .fillMaxWidth()
        .clickable { onClick() }
        .padding(horizontal = 18.dp, vertical = 9.dp)
    Row(
        tapModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(
            avatarUrl = user.avatar_url,
            size = 44.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = user.username.uppercase(),
                color = FpTheme.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The second line is left out when the display name is blank, leaving only the
            // username.
            if (user.display_name.isNotBlank()) {
                Text(
                    text = user.display_name,
                    color = Color(0x8AFFFFFF),
                    fontSize = 11.5.sp,
                    fontFamily = fpFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Head of a profile: the cover (or a dark wash when there is none) with the avatar on its lower
 * edge, the name, the bio, and the three counts; followers and following are tappable.
 */
@Composable
internal fun ProfileHeaderBlock(
    coverUrl: String,
    displayName: String,
    bio: String,
    reviewCount: Int,
    followerCount: Int,
    followingCount: Int,
    avatarContent: @Composable () -> Unit,
    subLinkContent: @Composable () -> Unit,
    onFollowersClick: () -> Unit,
    onFollowingClick: () -> Unit,
) {
    // Column content is centred horizontally: the name, bio and counts all line up under the
    // avatar.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The avatar box is 46dp taller than the cover, so the avatar straddles its lower edge.
        Box(Modifier.fillMaxWidth().height(236.dp)) {
            // The gradient fill is what shows when coverUrl is blank, and also while the image is
            // still loading.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .background(Brush.verticalGradient(listOf(Color(0xFF2A1330), Color(0xFF0B0D14)))),
            ) {
                if (coverUrl.isNotBlank()) {
                    AsyncImage(coverUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // The scrim stays transparent for the top 45% and then darkens toward the bottom,
                // under the avatar and name.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color(0xE60A0C10))))
            }
            // The avatar box is bottom-aligned in the 236dp box: an 80dp avatar starts at 156dp,
            // so it covers 34dp of the 190dp cover and hangs 46dp below it.
            Box(Modifier.align(Alignment.BottomCenter)) { avatarContent() }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            displayName,
            Modifier.padding(horizontal = 24.dp),
            color = FpTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A blank bio drops both the text and its 6dp spacer.
        if (bio.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                bio,
                Modifier.padding(horizontal = 28.dp),
                color = Color(0xB3FFFFFF), fontSize = 12.5.sp, fontFamily = fpFontFamily,
                textAlign = TextAlign.Center, lineHeight = 22.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The list count gets no click handler, so only the follower and following counts
            // react to taps.
            HeaderCount(reviewCount, "لیست", null)
            HeaderCount(followerCount, "دنبال‌کننده", onFollowersClick)
            HeaderCount(followingCount, "دنبال‌شونده", onFollowingClick)
        }
        // A slot placed after the counts; UserProfileBody passes an empty lambda.
        subLinkContent()
    }
}

/** One count of the profile head: the number over its label. */
@Composable
private fun HeaderCount(count: Int, label: String, onClick: (() -> Unit)?) {
    // Clipping comes first so the ripple is rounded, and clickable is added only when onClick is
    // not null.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(faCount(count), color = FpTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
        Text(label, color = Color(0x8AFFFFFF), fontSize = 11.sp, fontFamily = fpFontFamily)
    }
}

/**
 * Bar over the cover: back, the @username with the plan tier under it, the gift button when
 * [onGift] is given, and "more".
 */
@Composable
internal fun ProfileTitleBar(
    username: String,
    tier: String,
    back: @Composable () -> Unit,
    more: @Composable () -> Unit,
    onGift: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Layout: back on the start side, the name column taking all free width, then the optional
        // gift button and the "more" slot on the end side.
        back()
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                username.atName(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The tier line is hidden when the tier is the string "none", so a free account shows
            // only the name.
            if (tier != "none") {
                Text(tier, color = Color(0xFFFFC84F), fontSize = 10.sp, fontFamily = fpFontFamily)
            }
        }
        if (onGift != null) {
            FpRoundButton("هدیه اشتراک", onClick = onGift, highlighted = true) {
                Icon(Icons.Outlined.CardGiftcard, contentDescription = null, tint = Color(0xFFFFC84F))
            }
        }
        more()
    }
}

/** Round avatar; the default art (for [gender]) when [avatarUrl] is blank; tappable with [onClick]. */
@Composable
internal fun ProfileAvatar(avatarUrl: String, gender: String? = null, size: Dp, onClick: (() -> Unit)? = null) {
    // Clip comes before border and background so both are round, and the click handler is added
    // only when onClick is not null.
    AvatarImage(
        avatarUrl, gender,
        Modifier
            .size(size)
            .clip(CircleShape)
            .border(2.dp, Color(0x33FFFFFF), CircleShape)
            .background(FpTheme.surface3)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    )
}

/** جای خالیِ لیست‌ها، وقتی این کاربر هنوز لیست عمومی ندارد. */
@Composable
private fun EmptyListsItem() {
    // Shown only on a viewable profile whose list collection is empty.
    Text(
        "هنوز لیست عمومی‌ای ساخته نشده.",
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 28.dp),
        color = Color(0x8AFFFFFF), fontSize = 12.5.sp, fontFamily = fpFontFamily, textAlign = TextAlign.Center,
    )
}

/** فاصلهٔ پایانِ صفحه، بالای نوار ناوبری. */
@Composable
private fun ProfileFooterItem() {
    // The height is applied inside the navigation-bar padding, so the spacer is 24dp plus the
    // bottom inset tall.
    Spacer(Modifier.navigationBarsPadding().height(24.dp))
}

/** A count in Persian digits: 120 → «۱۲۰». */
internal fun faCount(n: Int): String = n.persianDigits()

/** A price in Persian digits with the Persian thousands mark: 149000 → «۱۴۹٬۰۰۰». */
internal fun faPrice(n: Int): String = String.format(Locale.US, "%,d", n).map { ch ->
    if (ch in '0'..'9') ('۰' + (ch - '0')) else if (ch == ',') '٬' else ch
}.joinToString("")

// ── عددهای فارسی ──────────────────────────────────────────────────────────

private fun Int.persianDigits(): String = toString().map { ch ->
    if (ch in '0'..'9') ('۰' + (ch - '0')) else ch
}.joinToString("")
