package co.lorrenor.app.feature.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.feature.direct.FilmPickerSheet
import co.lorrenor.app.feature.direct.ReadyTitlePickerSheet
import co.lorrenor.app.feature.social.ReactionPickerGrid
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory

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
    val vm: UserProfileViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    // Keyed on username, so the profile reloads only when the user changes, not on every
    // recomposition.
    LaunchedEffect(username) { vm.load(username) }
    // Clearing the toast after showing it lets the same message show again later, because the
    // effect restarts only when the value changes.
    LaunchedEffect(vm.toast) { vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.toast = null } }

    var moreOpen by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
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
        val p = (vm.state as? UserProfileState.Ready)?.profile
        // Counts as not blocked when the state isn't Ready or the relationship is missing.
        val blocked = p?.relationship?.is_blocked == true
        MoreSheet(
            blocked = blocked,
            onClose = { moreOpen = false },
            onBlock = { vm.toggleBlock(); moreOpen = false },
            onReport = { vm.report(); moreOpen = false },
        )
    }

    if (vm.giftOpen) {
        val p = (vm.state as? UserProfileState.Ready)?.profile
        // While giftOpen is true but the profile isn't ready, no sheet shows and giftOpen stays
        // set.
        if (p != null) {
            GiftSubscriptionSheet(
                to = p,
                plans = vm.plans,
                loading = vm.plansLoading,
                onClose = { vm.closeGift() },
                onPick = { planId -> vm.closeGift(); onGiftCheckout(p.username, planId) },
            )
        }
    }

    // People sheet — followers/following list, tap a person to open theirs
    vm.peopleSheet?.let { kind ->
        val title = if (kind == "followers") "دنبال‌کننده‌ها" else "دنبال‌شونده‌ها"
        // Tapping a person closes the sheet before opening their profile.
        PeopleSheet(
            title = title,
            people = vm.people,
            loading = vm.peopleLoading,
            onUser = { u -> vm.closePeople(); onUser(u) },
            onClose = { vm.closePeople() },
        )
    }

    // List detail — sheet for an opened list
    val opened = vm.openedList
    // The like toggle uses the id of the list captured at this composition.
    if (opened != null) {
        SolidSheet(title = opened.title.ifBlank { "لیست" }, onClose = { vm.closeList() }, heightFraction = 0.82f) {
            ListDetailBody(
                items = opened.items,
                loading = vm.listLoading,
                onItem = { slug -> vm.closeList(); onMovie(slug) },
                likeCount = opened.like_count,
                isLiked = opened.is_liked,
                onToggleLike = {
                    if (!session.isLoggedIn()) onLogin() else vm.toggleListLike(opened.id)
                },
            )
        }
    }

    // Reaction picker sheet
    if (vm.reactionPickerOpen) {
        SolidSheet(title = "یک واکنش بفرست", onClose = { vm.closeReactionPicker() }, heightFraction = 0.5f) {
            ReactionPickerGrid(onPick = { type -> vm.sendReaction(type) })
        }
    }

    // Film picker — suggest a film, or pick one to watch together
    val st = vm.state
    // Profile is null outside Ready, so the picker titles fall back to an empty name.
    val profile = (st as? UserProfileState.Ready)?.profile
    // Only "suggest" and "together" open a picker. Null or any other value shows nothing.
    when (vm.filmPicker) {
        "suggest" -> FilmPickerSheet(
            container = factory.container,
            onPick = { _, movie -> vm.suggestFilm(movie.id, movie.title_fa.ifBlank { movie.title_en }) },
            onClose = { vm.closeFilmPicker() },
            title = "پیشنهاد فیلم به ${profile?.display_name?.ifBlank { profile.username } ?: ""}",
            subtitle = "اسم فیلم یا سریالی که می‌خواهی پیشنهاد کنی را بنویس؛ در گفتگویتان می‌رسد.",
            busy = vm.busyMovie,
        )
        "together" -> ReadyTitlePickerSheet(
            container = factory.container,
            title = "تماشا با ${profile?.display_name?.ifBlank { profile.username } ?: ""}",
            myPartyBusy = vm.busyMovie,
            onPick = { item ->
                vm.closeFilmPicker()
                vm.startTogether(item) { result ->
                    when (result) {
                        // Result 0 means the party was created, and only then does onDone leave
                        // the screen. Any code other than 0, 1 or 2 shows nothing.
                        0 -> {
                            Toast.makeText(ctx, "پارتی ساخته شد، در حال ورود…", Toast.LENGTH_SHORT).show()
                            onDone()
                        }
                        // Result 1 means a request for this title is already waiting for approval.
                        1 -> Toast.makeText(ctx, "درخواست شما برای این فیلم قبلاً ثبت شده — منتظر تأیید بمانید", Toast.LENGTH_LONG).show()
                        // Result 2 means an active group party blocks starting a contact party.
                        2 -> Toast.makeText(ctx, "تا وقتی پارتی گروهی فعالی دارید نمی‌توانید پارتی مخاطب بسازید، اول همان را به پایان برسانید", Toast.LENGTH_LONG).show()
                    }
                }
            },
            onClose = { vm.closeFilmPicker() },
        )
        else -> Unit
    }
}
