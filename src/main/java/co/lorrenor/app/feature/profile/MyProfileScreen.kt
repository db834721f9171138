/*
 * Builds the signed-in user's own profile page and the sheets that open over it. A guest gets only
 * the sign-in prompt, and no view model is created. For a member, MyProfileViewModel starts
 * loading when the screen enters composition. Its profile then picks an error box, a spinner, or a
 * LazyColumn of head items followed by the selected tab's items. Local MutableState flags for the
 * tab, the follow kind and the avatar, cover, edit, request and new-list sheets are owned here and
 * passed to the head item and the sheets. The opened-list and add-films sheets instead follow
 * vm.openedList and vm.addTarget. The rest of the file holds the small shared controls, the
 * interests editor, a Jalali-to-Gregorian converter and the image-to-data-URL helper used by the
 * pickers.
 */
package co.lorrenor.app.feature.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.MovieFilter
import androidx.compose.material.icons.outlined.Theaters
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.designsystem.BarInsets
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.LocalBarInsets
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.detail.springPress
import co.lorrenor.app.ui.AvatarImage
import co.lorrenor.app.ui.ErrorRetry
import co.lorrenor.app.ui.LoadingBox
import co.lorrenor.app.ui.MyProfileViewModel
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.SupportViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.atName
import co.lorrenor.app.ui.avatarModel
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream

/**
 * My profile. A guest gets a sign-in prompt; a member gets the head (cover, avatar, counts, edit
 * and settings, highlights), the tabs (lists, notes, wishlist, history, comments) and their
 * sheets: followers / following, an opened list, adding films, a new list, editing the profile,
 * the avatar, the cover and a content request.
 */
@Composable
fun MyProfileScreen(
    factory: VMFactory,
    model: SessionViewModel,
    onLogin: () -> Unit,
    onSettings: () -> Unit,
    onPeople: () -> Unit,
    onWatchParty: () -> Unit,
    onWallet: () -> Unit,
    onUser: (String) -> Unit,
    onMovie: (String) -> Unit,
) {
    // Returning early means the view model and every sheet state are created only for a member.
    if (!model.isLoggedIn()) {
        GuestProfile(onLogin)
        return
    }
    val vm: MyProfileViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    // Keyed by Unit, so load runs when the screen enters composition, not on each recomposition;
    // the retry button calls it again.
    LaunchedEffect(Unit) { vm.load() }
    // Cleared once shown, so the same message can show again later.
    LaunchedEffect(vm.toast) { vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.toast = null } }

    // The list pads itself by the bar heights, so content starts under the top bar and its end is
    // not hidden by the bottom one.
    val insets = LocalBarInsets.current
    // Holds the open follow list's kind: "followers", or another value for following; null means
    // no sheet.
    val followSheet = remember { mutableStateOf<String?>(null) }
    // Tab index 0 to 4, in the order of ProfileTabs' labels; it starts on lists.
    val tab = remember { mutableStateOf(0) }
    // Each sheet flag is plain screen state: true shows its sheet, and closing the sheet sets it
    // false.
    val avatarPickerOpen = remember { mutableStateOf(false) }
    val coverOpen = remember { mutableStateOf(false) }
    val editOpen = remember { mutableStateOf(false) }
    val requestOpen = remember { mutableStateOf(false) }
    val createOpen = remember { mutableStateOf(false) }

    // Read once here; the when below picks the error only with no profile and a failed load, then
    // the spinner, then the content.
    val profile = vm.profile
    when {
        // The cached snapshot counts as loaded, so the failure shows only when nothing is held.
        profile == null && vm.loadFailed -> Box(Modifier.padding(top = insets.topBar, bottom = insets.bottomBar)) {
            ErrorRetry("پروفایل بارگیری نشد. اتصال اینترنت را بررسی کن.") { vm.load() }
        }
        // With no profile and no failure, the load is still running.
        profile == null -> LoadingBox()
        else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = insets.bottomBar + 24.dp)) {
            // Fills the top bar's inset height so content below starts under the bar.
            item { Spacer(Modifier.height(insets.topBar)) }
            // Receives the tab, the sheet flags and the navigation callbacks, which is how the
            // head reaches the edit, avatar, request and follow sheets.
            SignedInProfileItem(
                profile, vm, followSheet, tab, avatarPickerOpen, insets, editOpen,
                onSettings, onPeople, onWatchParty, onWallet, requestOpen,
            )
            // Any index above 3 falls to comments, so an out-of-range value still renders a tab.
            when (tab.value) {
                0 -> listsTab(vm, createOpen)
                1 -> notesTab(vm, onMovie)
                2 -> wishlistTab(vm, onMovie)
                3 -> historyTab(vm, onMovie)
                else -> commentsTab(vm, onMovie)
            }
        }
    }

    // Followers / following — tap a person to open theirs; the row action removes or unfollows.
    followSheet.value?.let { kind ->
        SolidSheet(
            title = if (kind == "followers") "دنبال‌کننده‌ها" else "دنبال‌شونده‌ها",
            onClose = { followSheet.value = null },
            heightFraction = 0.72f,
        ) {
            // Loading is checked before emptiness, so an empty list during a reload shows the
            // spinner, not the empty text.
            when {
                vm.followLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFFFF4D7B), strokeWidth = 2.dp)
                }
                vm.followUsers.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("فهرست خالی است.", color = Color(0x7AFFFFFF), fontSize = 13.sp, fontFamily = fpFontFamily)
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by user id, so rows keep their identity when a removal shifts the
                    // list.
                    items(vm.followUsers, key = { it.id }) { dto ->
                        UserItem(dto, followSheet, onUser, kind, vm)
                    }
                }
            }
        }
    }

    // An opened list: rename, delete, add films, remove a film, open a film.
    vm.openedList?.let { opened ->
        var renaming by remember(opened.id) { mutableStateOf(false) }
        // renaming and newTitle are keyed by the list id, so opening another list starts with
        // renaming off and that list's title.
        var newTitle by remember(opened.id) { mutableStateOf(opened.title) }
        // A list with a blank title gets a fallback sheet title; closing goes through closeList,
        // which drives vm.openedList.
        SolidSheet(title = opened.title.ifBlank { "لیست" }, onClose = { vm.closeList() }, heightFraction = 0.86f) {
            Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    MiniButton("افزودن فیلم", true) { vm.startAdding(opened) }
                    // Each toggle resets the draft to the stored title, dropping unsaved edits.
                    MiniButton("تغییر نام", false) { renaming = !renaming; newTitle = opened.title }
                    MiniButton("حذف لیست", false) {
                        // deleteList takes the card from vm.lists, so the opened list is matched
                        // by id; if no card matches nothing is deleted, yet the sheet still
                        // closes.
                        vm.lists.firstOrNull { it.id == opened.id }?.let { vm.deleteList(it) }
                        vm.closeList()
                    }
                }
                if (renaming) {
                    Spacer(Modifier.height(10.dp))
                    Field(newTitle, { newTitle = it }, "نام تازهٔ لیست", true)
                    Spacer(Modifier.height(8.dp))
                    MainButton("ذخیرهٔ نام", Modifier.fillMaxWidth(), false) {
                        // The list's current visibility is passed unchanged, so renaming never
                        // alters it; the title is sent as typed, without trimming.
                        vm.renameList(opened.id, newTitle, opened.visibility)
                        renaming = false
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The spinner shows above the films while the list is busy; the films below still
                // render.
                if (vm.listLoading) {
                    CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), color = Color(0xFFFF4D7B), strokeWidth = 2.dp)
                }
                // Opening a film closes the sheet first, so it is not left open over the film
                // page; removal passes both the list id and the film id.
                ListDetailBody(
                    movies = opened.items,
                    onMovie = { m -> vm.closeList(); onMovie(m.slug) },
                    onAdd = { vm.startAdding(opened) },
                    onRemove = { m -> vm.removeFromList(opened.id, m.id) },
                )
            }
        }
    }

    // Adding films into a list: search by name, add per row.
    vm.addTarget?.let { target ->
        AddFilmsSheet(
            listTitle = target.title,
            itemCount = target.item_count,
            query = vm.addQuery,
            onQuery = { vm.onAddQuery(it) },
            results = vm.addResults,
            searching = vm.addSearching,
            searched = vm.addSearched,
            failed = vm.addSearchFailed,
            inList = target.items.map { it.id }.toSet(),
            pending = vm.addPending,
            onAdd = { vm.addFilm(it) },
            onClose = { vm.stopAdding() },
        )
    }

    // A new list: a name, then create.
    if (createOpen.value) {
        // Kept inside the if, so the draft is forgotten on close and a reopened sheet starts
        // empty.
        var name by remember { mutableStateOf("") }
        SolidSheet(title = "لیست تازه", onClose = { createOpen.value = false }, heightFraction = 0.42f) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                Label("نام لیست")
                // A change that would exceed 80 characters is dropped whole, not cut: pasting 100
                // characters into an empty field leaves it empty.
                Field(name, { if (it.length <= 80) name = it }, "مثلاً بهترین‌های دهه نود", true)
                Spacer(Modifier.height(14.dp))
                MainButton("ساخت لیست", Modifier.fillMaxWidth(), false) {
                    // A blank name creates nothing and keeps the sheet open.
                    if (name.isNotBlank()) { vm.createList(name.trim()); createOpen.value = false }
                }
            }
        }
    }

    // Edit profile — the fields start from the profile each time the sheet opens.
    val editing = vm.profile
    // editing is vm.profile read again here; the edit, avatar and cover sheets all need it
    // non-null.
    if (editOpen.value && editing != null) {
        // These remember calls have no keys but sit inside the if, so closing the sheet discards
        // them and the next opening seeds them from the profile again.
        val displayName = remember { mutableStateOf(editing.display_name) }
        val username = remember { mutableStateOf(editing.username) }
        val bio = remember { mutableStateOf(editing.bio) }
        val gender = remember { mutableStateOf(editing.privacy?.gender.orEmpty()) }
        // The birth date fields always start empty; no stored date is shown back.
        val jalaliYear = remember { mutableStateOf("") }
        val jalaliMonth = remember { mutableStateOf("") }
        val jalaliDay = remember { mutableStateOf("") }
        SolidSheet(title = "ویرایش پروفایل", onClose = { editOpen.value = false }, heightFraction = 0.92f) {
            // The avatar and cover flags are passed in too, so the edit sheet can open those
            // sheets.
            EditProfileSheetContent(
                editing, vm, displayName, username, bio, gender, model,
                jalaliYear, jalaliMonth, jalaliDay,
                onClose = { editOpen.value = false },
                avatarFlow = avatarPickerOpen, coverFlow = coverOpen,
            )
        }
    }

    // Avatar — a preset, a gallery image, or none.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val dataUrl = uri?.let { imageDataUrl(ctx, it, 512) }
        // A null uri (picker cancelled) does nothing, a uri that yields no image gets a toast, and
        // a readable image is scaled to about 512 on its longer side; the sheet closes through the
        // callback given to saveAvatar.
        if (dataUrl != null) vm.saveAvatar(dataUrl) { avatarPickerOpen.value = false }
        else if (uri != null) vm.toast = "این تصویر خوانده نشد."
    }
    // Needs the profile as well as the flag; with no profile nothing shows even while the flag is
    // true.
    if (avatarPickerOpen.value && editing != null) {
        SolidSheet(title = "تصویر پروفایل", onClose = { avatarPickerOpen.value = false }, heightFraction = 0.82f) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    SignedInAvatar(editing, avatarPickerOpen)
                    // The spinner is laid over the avatar in the same centred box while a save
                    // runs.
                    if (vm.avatarSaving) CircularProgressIndicator(Modifier.size(24.dp), color = FpTheme.text, strokeWidth = 2.dp)
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any image type may be picked; the result arrives in pickAvatar's callback
                    // above.
                    MiniButton("انتخاب از گالری", true) { pickAvatar.launch("image/*") }
                    // The remove button appears only when an avatar URL is set.
                    if (editing.avatar_url.isNotBlank()) {
                        // Removing closes the sheet at once, without waiting for the call.
                        MiniButton("حذف تصویر", false) { vm.deleteAvatar(); avatarPickerOpen.value = false }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Label("یا یکی از این‌ها")
                // Presets are laid out four per row; images in a shorter last row get wider, since
                // equal weights share the full width among fewer items.
                AvatarArt.PRESET_RES.chunked(4).forEachIndexed { row, chunk ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        chunk.forEachIndexed { col, res ->
                            val n = row * 4 + col + 1
                            // The description number is the preset's 1-based position: row 1,
                            // column 2 gives 1 × 4 + 2 + 1 = 7.
                            Image(
                                painterResource(res), contentDescription = "آواتار ${faCount(n)}",
                                modifier = Modifier.weight(1f).aspectRatio(1f).clip(CircleShape)
                                    .border(1.dp, FpTheme.hairline, CircleShape)
                                    .clickable(enabled = !vm.avatarSaving) {
                                        // Preset taps are disabled while a save runs; each preset
                                        // becomes a data URL through AvatarArt.dataUrl, the same
                                        // form the gallery path sends.
                                        vm.saveAvatar(AvatarArt.dataUrl(ctx, res)) { avatarPickerOpen.value = false }
                                    },
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // Cover — a gallery image, or none.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val dataUrl = uri?.let { imageDataUrl(ctx, it, 1600) }
        // Handled like the avatar pick, but the cover may be up to about 1600 on its longer side.
        if (dataUrl != null) vm.saveCover(dataUrl) { coverOpen.value = false }
        else if (uri != null) vm.toast = "این تصویر خوانده نشد."
    }
    if (coverOpen.value && editing != null) {
        SolidSheet(title = "کاور پروفایل", onClose = { coverOpen.value = false }, heightFraction = 0.5f) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(16.dp)).background(FpColor.glassWell),
                    contentAlignment = Alignment.Center,
                ) {
                    // The preview is the profile's current cover_url, with a hint text when none
                    // is set.
                    if (editing.cover_url.isNotBlank()) {
                        AsyncImage(editing.cover_url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Text("هنوز کاوری نگذاشته‌ای.", color = FpTheme.textSoft, fontSize = 12.sp)
                    }
                    if (vm.avatarSaving) CircularProgressIndicator(Modifier.size(24.dp), color = FpTheme.text, strokeWidth = 2.dp)
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MiniButton("انتخاب از گالری", true) { pickCover.launch("image/*") }
                    if (editing.cover_url.isNotBlank()) {
                        // As with the avatar, removal is offered only when a cover is set, and the
                        // sheet closes at once.
                        MiniButton("حذف کاور", false) { vm.deleteCover(); coverOpen.value = false }
                    }
                }
            }
        }
    }

    // A content request: the title and a note go to support.
    if (requestOpen.value) {
        // Created only while this sheet is open; its toasts are shown and then cleared, like the
        // profile's.
        val support: SupportViewModel = viewModel(factory = factory)
        LaunchedEffect(support.toast) { support.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); support.toast = null } }
        // Title and note live inside the if, so each opening starts with empty fields.
        var title by remember { mutableStateOf("") }
        var notes by remember { mutableStateOf("") }
        SolidSheet(title = "درخواست فیلم", onClose = { requestOpen.value = false }, heightFraction = 0.6f) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                Label("نام فیلم یا سریال")
                Field(title, { title = it }, "مثلاً پدرخوانده", true)
                Spacer(Modifier.height(12.dp))
                Label("توضیح (اختیاری)")
                // The note is capped at 500 characters the same way as the list name, with a
                // longer change dropped whole; the 88dp height makes it a fixed multi-line box.
                Field(notes, { if (it.length <= 500) notes = it }, "سال، کارگردان یا هر نشانه‌ای…", false, 88.dp)
                Spacer(Modifier.height(14.dp))
                MainButton("ثبت درخواست", Modifier.fillMaxWidth(), false) {
                    // A blank title or a request already in flight makes the tap do nothing; the
                    // sheet closes through createRequest's callback.
                    if (title.isNotBlank() && !support.busy) support.createRequest(title, notes) { requestOpen.value = false }
                }
            }
        }
    }
}

/** A guest: what the page offers, and the way in. */
@Composable
private fun GuestProfile(onLogin: () -> Unit) {
    // The bar insets pad the prompt, so it centres in the space between the top and bottom bars.
    val insets = LocalBarInsets.current
    Column(
        Modifier.fillMaxSize().padding(top = insets.topBar, bottom = insets.bottomBar).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("پروفایل من", color = FpTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
        Spacer(Modifier.height(8.dp))
        Text(
            "برای ساختن لیست، دنبال‌کردن دوستان و دیدن تاریخچهٔ تماشا وارد شو.",
            color = FpTheme.textSoft, fontSize = 12.5.sp, fontFamily = fpFontFamily, textAlign = TextAlign.Center, lineHeight = 22.sp,
        )
        Spacer(Modifier.height(18.dp))
        // Sign-in is left to the caller through onLogin.
        MainButton("ورود / ثبت‌نام", Modifier.fillMaxWidth(), false, onLogin)
    }
}

/**
 * Draws one row of a follower or following list; kind "followers" removes the follower, any other
 * kind unfollows.
 */
@Composable
private fun UserItem(
    dto: co.lorrenor.app.data.UserCardDto,
    followSheet: MutableState<String?>,
    onUser: (String) -> Unit,
    kind: String,
    vm: MyProfileViewModel,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background and border so both follow the rounded shape; the last
    // padding sits inside clickable, so the whole card stays tappable.
    val rowModifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp).clip(shape)
        .background(FpTheme.surfaceGhost)
        .border(1.dp, FpTheme.hairlineFaint, shape)
        .clickable(
            onClick = remember(
                followSheet,
                onUser,
                dto,
            ) {
                {
                    // The sheet is cleared before navigating, so it is not still open over the
                    // new profile; onUser gets the username, not the card.
                    followSheet.value = null
                    onUser(dto.username)
                }
            },
        )
        .padding(10.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // avatarModel builds the image model from the card's URL; the surfaceVariant background
        // shows whenever no image is drawn.
        AsyncImage(
            model = avatarModel(dto.avatar_url), contentDescription = null,
            modifier = Modifier.size(42.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name column all leftover width, keeping the action at the row's
        // end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to username when display_name is empty or only whitespace.
            val name = if (dto.display_name.isBlank()) dto.username else dto.display_name
            Text(
                text = name,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(
                text = atName(dto.username),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Every kind except "followers" gets the second label, matching the unfollow branch
        // below.
        val text = if (kind == "followers") "حذف" else "لغو"
        FollowRowAction(
            text,
            remember(kind, vm, dto) {
                {
                    // The followers list drops the follower; the following list unfollows.
                    if (kind == "followers") {
                        // Both actions take the user id, while opening the profile takes the
                        // username.
                        vm.removeFollower(dto.id)
                    } else {
                        vm.unfollow(dto.id)
                    }
                }
            },
        )
    }
}

// ── Tabs ────────────────────────────────────────────────────────────────────

/** My lists, two cards a row, under a header with the new-list button. */
private fun LazyListScope.listsTab(vm: MyProfileViewModel, createOpen: MutableState<Boolean>) {
    // The header item always shows, even with no lists, so the new-list button stays reachable.
    item {
        Row(Modifier.fillMaxWidth().padding(end = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionHeader("لیست‌های من", vm.lists.size) }
            MiniButton("+ لیست تازه", true) { createOpen.value = true }
        }
    }
    // With no lists, the empty text replaces the cards and the function returns before adding any
    // rows.
    if (vm.lists.isEmpty()) {
        item { EmptyTab("هنوز لیستی نساخته‌ای؛ اولین لیستت را بساز.") }
        return
    }
    // Lists are paired into rows: 5 lists give rows of 2, 2 and 1.
    items(vm.lists.chunked(2)) { pair ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The like chip opens the list just as the card does; nothing here toggles a like.
            pair.forEach { card ->
                ListCard(
                    title = card.title,
                    count = card.item_count,
                    posters = card.covers,
                    chipActive = card.is_liked,
                    chipCount = card.like_count,
                    onClick = { vm.openList(card) },
                    onChipClick = { vm.openList(card) },
                    modifier = Modifier.weight(1f),
                )
            }
            // A lone last card gets an equal-weight spacer beside it, so it keeps half width
            // instead of stretching across the row.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Notes: a spinner while loading, else the empty text, else one poster row per note with its
 * updated time as meta; the rows have no keys, so they are identified by position.
 */
private fun LazyListScope.notesTab(vm: MyProfileViewModel, onMovie: (String) -> Unit) {
    when {
        vm.notesLoading -> item { TabSpinner() }
        vm.notes.isEmpty() -> item { EmptyTab("هنوز یادداشتی ننوشته‌ای.") }
        else -> items(vm.notes) { n ->
            PosterRow(n.movie.poster_url, n.movie.title_fa.ifBlank { n.movie.title }, n.note, n.updated_fa) { onMovie(n.movie.slug) }
        }
    }
}

/**
 * Wishlist rows are keyed by movie id; a present year is written with faCount, and an absent year
 * leaves the meta line out.
 */
private fun LazyListScope.wishlistTab(vm: MyProfileViewModel, onMovie: (String) -> Unit) {
    when {
        vm.wishlistLoading -> item { TabSpinner() }
        vm.wishlist.isEmpty() -> item { EmptyTab("فهرست علاقه‌مندی‌هایت خالی است.") }
        else -> items(vm.wishlist, key = { it.id }) { m ->
            PosterRow(m.poster_url, m.title_fa.ifBlank { m.title }, m.description_short, m.year?.let { faCount(it) }.orEmpty()) { onMovie(m.slug) }
        }
    }
}

/**
 * History rows use the entry's own title, subtitle and remaining label; like notes, they have no
 * keys.
 */
private fun LazyListScope.historyTab(vm: MyProfileViewModel, onMovie: (String) -> Unit) {
    when {
        vm.historyLoading -> item { TabSpinner() }
        vm.history.isEmpty() -> item { EmptyTab("هنوز چیزی تماشا نکرده‌ای.") }
        else -> items(vm.history) { h ->
            PosterRow(h.poster_url, h.title, h.subtitle, h.remaining_label) { onMovie(h.slug) }
        }
    }
}

/**
 * Comment rows show the body under the film's title and are keyed by comment id.
 */
private fun LazyListScope.commentsTab(vm: MyProfileViewModel, onMovie: (String) -> Unit) {
    when {
        vm.commentsLoading -> item { TabSpinner() }
        vm.comments.isEmpty() -> item { EmptyTab("هنوز نظری ننوشته‌ای.") }
        else -> items(vm.comments, key = { it.id }) { c ->
            PosterRow(c.movie.poster_url, c.movie.title, c.body, c.time_label) { onMovie(c.movie.slug) }
        }
    }
}

/**
 * The spinner every tab shows while its data loads.
 */
@Composable
private fun TabSpinner() {
    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFFFF4D7B), strokeWidth = 2.dp)
    }
}

/**
 * Centred message for a tab with nothing to show.
 */
@Composable
private fun EmptyTab(text: String) {
    Text(
        text, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 30.dp),
        color = Color(0x8AFFFFFF), fontSize = 12.5.sp, fontFamily = fpFontFamily, textAlign = TextAlign.Center,
    )
}

/** One title of a tab: poster, title, a line of text and a small meta line. */
@Composable
private fun PosterRow(poster: String, title: String, text: String, meta: String, onClick: () -> Unit) {
    // The whole row, padding included, is tappable, since clickable comes before the padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 46 × 69dp poster; the surface colour shows until the image is drawn.
        AsyncImage(
            poster, null,
            Modifier.size(width = 46.dp, height = 69.dp).clip(RoundedCornerShape(9.dp)).background(FpTheme.surface3),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = FpTheme.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank text or meta is left out, so a row may show only the title.
            if (text.isNotBlank()) {
                Text(text, color = FpTheme.textSoft, fontSize = 12.sp, fontFamily = fpFontFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (meta.isNotBlank()) {
                Text(meta, color = Color(0x7AFFFFFF), fontSize = 10.5.sp, fontFamily = fpFontFamily, maxLines = 1)
            }
        }
    }
}

// ── Small parts ─────────────────────────────────────────────────────────────

/** The avatar of my head: the picture, or [letter] on the brand gradient; an optional neon ring. */
@Composable
internal fun AvatarButton(url: String, letter: String, size: Dp, neonRing: Boolean, onClick: () -> Unit) {
    // The sweep gradient starts and ends on the same pink, so the ring shows no seam where it
    // closes.
    val ring = if (neonRing) Brush.sweepGradient(listOf(Color(0xFFFF6296), FpColor.brandBlue, Color(0xFFFF6296)))
        else SolidColor(Color(0x33FFFFFF))
    // clip comes before border and clickable, so the ring and the press ripple stay inside the
    // circle.
    Box(
        Modifier.size(size).clip(CircleShape).border(2.dp, ring, CircleShape)
            .semantics { contentDescription = "تصویر پروفایل" }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL falls back to the letter on the gradient.
        if (url.isNotBlank()) {
            AvatarImage(url, null, Modifier.fillMaxSize())
        } else {
            Box(
                Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86)))),
                contentAlignment = Alignment.Center,
            ) {
                // The letter scales with the button: at 80dp it is 0.38 × 80 = 30.4sp.
                Text(letter.uppercase(), color = Color.White, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A soft divider under my head, inset from the screen edges. */
@Composable
internal fun ProfileSubLinkStrip(insets: BarInsets) {
    // Fades to transparent at both ends, so the line thins out toward the edges.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 12.dp).height(1.dp)
            .background(Brush.horizontalGradient(listOf(Color.Transparent, Color(0x33FFFFFF), Color.Transparent))),
    )
}

/** A full button: the brand gradient, or a glass fill when [secondary]. */
@Composable
internal fun MainButton(text: String, modifier: Modifier = Modifier, secondary: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // springPress takes the tap; the padding comes after it, so the whole button area is
    // pressable.
    Box(
        modifier.clip(shape)
            .background(
                if (secondary) SolidColor(FpColor.glassFillStrong)
                else Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86))),
            )
            .border(1.dp, if (secondary) FpColor.glassBorder else Color(0x8CFFAEC6), shape)
            .springPress(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
    }
}

/** The four shortcuts under my head. */
@Composable
internal fun HighlightsRow(onSearchers: () -> Unit, onWatchParty: () -> Unit, onWallet: () -> Unit, onRequest: () -> Unit) {
    // Equal weights give the four shortcuts the same width.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Highlight(Icons.Outlined.Groups, "یافتن بقیه", Modifier.weight(1f), onSearchers)
        Highlight(Icons.Outlined.Theaters, "تماشای گروهی", Modifier.weight(1f), onWatchParty)
        Highlight(Icons.Outlined.AccountBalanceWallet, "کیف پول", Modifier.weight(1f), onWallet)
        Highlight(Icons.Outlined.MovieFilter, "درخواست فیلم", Modifier.weight(1f), onRequest)
    }
}

@Composable
private fun Highlight(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(FpColor.glassFill)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = Color(0xFFFF8FA9), modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(6.dp))
        Text(label, color = FpTheme.textSoft, fontSize = 10.5.sp, fontFamily = fpFontFamily, maxLines = 1)
    }
}

/** Lists, notes, wishlist, history, comments — in that order, by index. */
@Composable
internal fun ProfileTabs(selected: Int, onSelected: (Int) -> Unit) {
    // Each label's index is what onSelected receives and what MyProfileScreen's tab switch reads:
    // 0 for lists through 4 for comments.
    val labels = listOf("لیست‌ها", "یادداشت‌ها", "علاقه‌مندی‌ها", "تاریخچه", "نظرها")
    // horizontalScroll lets the five chips run past the screen width instead of being squeezed.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { i, label ->
            val on = i == selected
            Text(
                label,
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (on) FpTheme.accentFill else FpColor.glassFill)
                    .border(1.dp, if (on) FpTheme.accentBorder else FpColor.glassBorder, RoundedCornerShape(50))
                    .clickable { onSelected(i) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (on) FpTheme.text else FpTheme.textSoft,
                fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, fontFamily = fpFontFamily,
            )
        }
    }
}

/** The small outlined action at the end of a follow row. */
@Composable
internal fun FollowRowAction(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).border(1.dp, FpColor.glassBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = FpTheme.textSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
    )
}

/** A field's label. */
@Composable
internal fun Label(text: String) {
    Text(
        text, Modifier.padding(start = 2.dp, bottom = 6.dp),
        color = FpTheme.textSoft, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
    )
}

/** A text field on the glass well; [height] fixes a multi-line field's height, [prefix] leads the text. */
@Composable
internal fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    height: Dp? = null,
    prefix: String? = null,
) {
    // A given height fixes the field's size; otherwise it starts at 46dp and grows with its
    // content.
    Row(
        Modifier.fillMaxWidth()
            .then(if (height != null) Modifier.height(height) else Modifier.heightIn(min = 46.dp))
            .clip(RoundedCornerShape(14.dp)).background(FpColor.glassWell)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) {
        if (prefix != null) {
            Text(prefix, color = FpTheme.textSoft, fontSize = 14.sp, fontFamily = fpFontFamily)
            Spacer(Modifier.width(4.dp))
        }
        Box(Modifier.weight(1f)) {
            BasicTextField(
                value = value, onValueChange = onChange, singleLine = singleLine,
                textStyle = TextStyle(color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily),
                cursorBrush = SolidColor(FpColor.brandBlue),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
            )
            // The placeholder is drawn over the empty text field in the same box and goes away
            // with the first character; the same text serves as the field's content description.
            if (value.isEmpty()) Text(placeholder, color = FpTheme.textFaint, fontSize = 14.sp, fontFamily = fpFontFamily, maxLines = 1)
        }
    }
}

/** A small pill button; [accent] paints it in the brand colour. */
@Composable
internal fun MiniButton(text: String, accent: Boolean, onClick: () -> Unit) {
    // The accent pill uses a translucent pink fill and border with pink text; the plain one uses
    // the glass fill.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (accent) Color(0x29FF6296) else FpColor.glassFill)
            .border(1.dp, if (accent) Color(0x4DFF6296) else FpColor.glassBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        color = if (accent) Color(0xFFFF8FA9) else FpTheme.textSoft,
        fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
    )
}

/** Male / female / unsaid; the value is "male", "female" or "". */
@Composable
internal fun GenderSegmented(value: String, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(FpColor.glassWell)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(14.dp)).padding(4.dp),
    ) {
        // The empty key stands for unsaid; a value outside these three keys highlights no segment.
        listOf("male" to "آقا", "female" to "خانم", "" to "نگفتن").forEach { (key, label) ->
            val on = value == key
            Text(
                label,
                Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                    .background(if (on) FpTheme.accentFill else Color.Transparent)
                    .clickable { onChange(key) }.padding(vertical = 8.dp),
                color = if (on) FpTheme.text else FpTheme.textSoft,
                fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                fontFamily = fpFontFamily, textAlign = TextAlign.Center,
            )
        }
    }
}

/** A short number field (digits only). */
@Composable
internal fun NumField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // The value is centred, and the 46dp minimum height matches Field.
    Box(
        modifier.heightIn(min = 46.dp).clip(RoundedCornerShape(14.dp)).background(FpColor.glassWell)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(14.dp)).padding(horizontal = 10.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Every change is filtered to digits before onChange, so pasting "13a5" gives "135";
        // isDigit also keeps Persian digits, which jalaliToGregorian accepts. No length limit is
        // applied here.
        BasicTextField(
            value = value, onValueChange = { onChange(it.filter(Char::isDigit)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = TextStyle(color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(FpColor.brandBlue),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
        )
        if (value.isEmpty()) Text(placeholder, color = FpTheme.textFaint, fontSize = 13.sp, fontFamily = fpFontFamily)
    }
}

/**
 * My genre (and, when [showPeople], actor and director) interests: tap a chosen one to drop it,
 * or search a group and tap a result to add it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InterestsEditor(vm: MyProfileViewModel, showPeople: Boolean) {
    // Loads the saved interests when the editor enters composition.
    LaunchedEffect(Unit) { vm.loadInterests() }
    // The group whose search box is open; one at a time.
    var active by remember { mutableStateOf<String?>(null) }
    // One query is shared by whichever group is open, and it is reset each time a group's add
    // button is tapped.
    var query by remember { mutableStateOf("") }
    // genre is always listed; actor and director only with showPeople.
    val groups = buildList {
        add("genre" to "ژانرهای محبوب")
        if (showPeople) { add("actor" to "بازیگران محبوب"); add("director" to "کارگردان‌های محبوب") }
    }
    Column(Modifier.fillMaxWidth()) {
        groups.forEach { (type, title) ->
            Label(title)
            // Any type other than genre or actor maps to the directors list.
            val chosen = when (type) {
                "genre" -> vm.interestGenres
                "actor" -> vm.interestActors
                else -> vm.interestDirectors
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chosen chip toggles it, which drops it from the selection.
                chosen.forEach { item -> MiniButton("${item.name} ×", true) { vm.toggleInterest(item) } }
                // Tapping the open group's button closes it, and tapping another group's button
                // moves the search there. Either way the query and earlier results are cleared, so
                // one group's results never show under another.
                MiniButton("+ افزودن", false) {
                    active = if (active == type) null else type
                    query = ""
                    vm.clearInterestSearch()
                }
            }
            if (active == type) {
                Spacer(Modifier.height(8.dp))
                // Every keystroke starts a search for the typed text in this group.
                Field(query, { query = it; vm.searchInterests(type, it) }, "جستجو…", true)
                if (vm.interestSearching) {
                    CircularProgressIndicator(Modifier.padding(6.dp).size(14.dp), color = FpColor.brandBlue, strokeWidth = 1.5.dp)
                }
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Results already chosen are drawn in the accent style; a tap toggles them
                    // either way.
                    vm.interestSearch.forEach { item ->
                        MiniButton(item.name, vm.isSelected(item)) { vm.toggleInterest(item) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * A Jalali date as a Gregorian `yyyy-MM-dd`; "" when a part is missing or out of range. Digits may
 * be Persian or Latin.
 */
internal fun jalaliToGregorian(y: String, m: String, d: String): String {
    // num trims, then accepts only a non-empty run of digits; "", " " or "14a0" give null, and the
    // function then returns "". digitToInt reads Persian digits the same as Latin ones.
    fun num(s: String): Int? = s.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        ?.fold(0) { acc, c -> acc * 10 + c.digitToInt() }
    val jy = num(y) ?: return ""
    val jm = num(m) ?: return ""
    val jd = num(d) ?: return ""
    // Months 1 to 6 allow 31 days and months 7 to 12 allow 30; day 30 of month 12 gets a further
    // check below.
    if (jy !in 1200..1500 || jm !in 1..12 || jd !in 1..(if (jm <= 6) 31 else 30)) return ""
    // Traced example: 1400/1/1 gives jy1 = 2995.
    val jy1 = jy + 1595
    // For the example: −355668 + 1093175 + 90 × 8 + (25 + 3) / 4 + 1 + 0 = 738235. The last term
    // adds the days of the earlier months: month 8 adds (8 − 7) × 30 + 186 = 216.
    var days = -355668 + 365 * jy1 + (jy1 / 33) * 8 + ((jy1 % 33) + 3) / 4 + jd +
        if (jm < 7) (jm - 1) * 31 else (jm - 7) * 30 + 186
    if (jm == 12 && jd == 30) {
        // Day 30 of the last month exists only in a leap year; otherwise it equals the next year's first day.
        val ny = jy1 + 1
        // The next year's first day comes from the same formula with day 1 and no month term; if
        // it equals days, the date does not exist and "" is returned.
        if (days == -355668 + 365 * ny + (ny / 33) * 8 + ((ny % 33) + 3) / 4 + 1) return ""
    }
    // From here days is split into Gregorian cycles: 146097 days per 400 years, 36524 per century,
    // 1461 per four years, 365 per year. In the example, 738235 gives gy 2000 and leaves 7750.
    var gy = 400 * (days / 146097)
    days %= 146097
    // The example's 7750 is under one century, so this branch is skipped.
    if (days > 36524) {
        days -= 1
        gy += 100 * (days / 36524)
        days %= 36524
        if (days >= 365) days += 1
    }
    // Example: 7750 / 1461 = 5, so gy becomes 2020 and 445 days remain.
    gy += 4 * (days / 1461)
    days %= 1461
    // Example: 445 > 365, so gy becomes 2021 and days becomes (445 − 1) % 365 = 79.
    if (days > 365) {
        gy += (days - 1) / 365
        days = (days - 1) % 365
    }
    // Day of the year counted from 1: 80 in the example.
    var gd = days + 1
    val leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0
    val monthDays = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    var gm = 0
    // Subtracts month lengths in turn: day 80 of 2021, minus 31 and 28, leaves 21 at month index
    // 2.
    while (gm < 12 && gd > monthDays[gm]) { gd -= monthDays[gm]; gm++ }
    // Zero-padded, so the example returns "2021-03-21".
    return "%04d-%02d-%02d".format(gy, gm + 1, gd)
}

/** A picked image as a JPEG data URL, its longer side at most about [maxSide]; null if unreadable. */
private fun imageDataUrl(ctx: Context, uri: Uri, maxSide: Int): String? {
    // Decoding and downscaling are left to loadSampledBitmap; a null from it means unreadable and
    // is passed on.
    val bmp = loadSampledBitmap(ctx, uri, maxSide) ?: return null
    val out = ByteArrayOutputStream()
    // Always re-encoded as JPEG at quality 88, whatever the source format.
    bmp.compress(Bitmap.CompressFormat.JPEG, 88, out)
    // NO_WRAP keeps the Base64 on one line, so the data URL holds no line breaks.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** My avatar at 80dp; a tap keeps the picker open. */
@Composable
private fun SignedInAvatar(profile: ProfileDto, avatarPickerOpen: MutableState<Boolean>) {
    // Gender is null when privacy is null; a tap only sets the picker flag to true.
    ProfileAvatar(
        profile.avatar_url,
        profile.privacy?.gender,
        80.dp,
        remember(avatarPickerOpen) {
            { avatarPickerOpen.value = true }
        },
    )
}
