/*
 * Draws the direct-messages inbox and its settings from a single ThreadListViewModel.
 * ThreadListScreen loads once, then builds a lazy list from the view model's visible threads. An
 * archive drawer row may sit above them, and people found by search and loading or empty rows
 * follow. Row callbacks are remembered per thread or person and route to the view model or to the
 * onChat navigation callback with thread id, user id and username. A zero thread id means a new
 * conversation. Two overlays hang off local state: the per-thread action sheet while sheetFor
 * holds a thread, and the four-page DirectSettingsSheet, which writes privacy through the view
 * model and bubble style through DirectPrefsStore.
 */
package co.lorrenor.app.feature.direct

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.DirectThread
import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.LocalBarInsets
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.auth.faDigits as faNum
import kotlinx.coroutines.launch

/**
 * The direct-messages inbox: chats and requests tabs, a search that also finds people to start a
 * conversation with, the archive drawer, a per-thread action sheet and the DM settings sheet.
 */
@Composable
fun ThreadListScreen(
    factory: VMFactory,
    onChat: (Int, Int, String) -> Unit,
    onPeople: () -> Unit,
) {
    // Scoped to the surrounding ViewModel owner, so tab, query, lists and loading flags survive
    // recomposition.
    val vm: ThreadListViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    val onOpen = onChat
    // The thread whose action sheet is open; null means no sheet.
    val sheetFor = remember { mutableStateOf<DirectThread?>(null) }
    // The settings screen's "direct" link asks for the settings sheet to open on arrival.
    var settingsOpen by remember { mutableStateOf(DirectSettingsIntent.consume()) }

    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the toast text; clearing it restarts the effect, and that run does nothing.
    LaunchedEffect(vm.toast) {
        vm.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.toast = null
        }
    }

    // The inbox is a bottom-bar tab: the shell's bars sit above and below it.
    val safe = LocalBarInsets.current
    // Top and bottom padding come from the shell's bar heights, so the list neither hides under
    // nor leaves a gap for them.
    Column(Modifier.fillMaxSize().padding(top = safe.topBar, bottom = safe.bottomBar)) {
        FpTopBar(
            onBack = null,
            title = "پیام‌ها",
            trailing = {
                FpRoundButton(label = "یافتن افراد", onClick = onPeople) {
                    Icon(Icons.Outlined.PersonAdd, null, Modifier.size(19.dp), tint = FpTheme.text)
                }
                FpRoundButton(label = "تنظیمات پیام‌ها", onClick = { settingsOpen = true }) {
                    Icon(Icons.Outlined.Settings, null, Modifier.size(19.dp), tint = FpTheme.text)
                }
            },
        )
        // Tabs: chats and requests (with how many wait).
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TabPill("گفتگوها", vm.tab == ThreadListViewModel.Tab.Chats) { vm.onTab(ThreadListViewModel.Tab.Chats) }
            // The requests tab shows a count only when something waits. With 3 requests the label
            // gets a parenthesised count formatted by faNum; with 0 it is the bare word.
            val waiting = vm.requests.size
            TabPill(if (waiting > 0) "درخواست‌ها (${faNum(waiting)})" else "درخواست‌ها", vm.tab == ThreadListViewModel.Tab.Requests) {
                vm.onTab(ThreadListViewModel.Tab.Requests)
            }
        }
        // Each keystroke goes straight to onQuery; the field holds no text of its own.
        SearchField(vm.query, { vm.onQuery(it) })

        // The tab decides both the row layout, with accept and decline buttons, and which empty
        // message is shown.
        val isRequest = vm.tab == ThreadListViewModel.Tab.Requests
        // Read once here so the spinner test, the rows and the empty test all see the same list in
        // this composition.
        val visible = vm.visible
        when {
            // The full-screen spinner shows only while loading with nothing to show. A reload over
            // an existing list keeps the list on screen.
            vm.loading && visible.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = Dm.rose)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // The archive drawer sits on top of the chats tab while anything is archived.
                if (!isRequest && (vm.archivedCount > 0 || vm.archiveOpen) && vm.query.isBlank()) {
                    item(key = "archive") {
                        val archivedCount = vm.archivedCount
                        val archiveOpen = vm.archiveOpen
                        // Reads vm.archiveOpen at click time rather than the captured value, so keying only on vm
                        // never goes stale.
                        val onToggle: () -> Unit = remember(vm) { { vm.toggleArchive(!vm.archiveOpen) } }
                        ArchiveDrawerRow(archivedCount, archiveOpen, onToggle)
                    }
                }
                // Keyed by thread id, so row state and remembered lambdas follow a thread when the
                // list reorders.
                items(visible, key = { it.thread_id }) { thread ->
                    // Remembering keeps one handler instance while its keys stay equal.
                    // Arguments are passed as thread id, user id, then username.
                    val onOpenThread = remember(onOpen, thread) { { onOpen(thread.thread_id, thread.user.id, thread.user.username) } }
                    // Every row writes its own thread into this one shared state.
                    val onShowSheet = remember(thread) { { sheetFor.value = thread } }
                    // The trailing Unit makes the lambda's type () -> Unit whatever acceptRequest
                    // returns.
                    val onAccept = remember(vm, thread) { { vm.acceptRequest(thread); Unit } }
                    val onDecline = remember(vm, thread) { { vm.declineRequest(thread); Unit } }
                    ThreadRow(thread, isRequest, onOpenThread, onShowSheet, onAccept, onDecline)
                }
                // People from the search come after the matching threads, under their own heading.
                if (vm.people.isNotEmpty()) {
                    item(key = "people") {
                        Text("افراد", color = Dm.faint, fontSize = 12.sp, fontFamily = fpFontFamily,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
                    }
                    // Keys in one LazyColumn must be unique; the prefix keeps person keys apart
                    // from the fixed string keys such as "archive" and "people".
                    items(vm.people, key = { "person-${it.id}" }) { person ->
                        // Rebuilt when vm, onOpen or person change, so a click never opens an earlier person.
                        val onClick = remember(vm, onOpen, person) {
                            {
                                // The search is cleared first, before onOpen runs.
                                vm.clearSearch()
                                // No thread exists yet for a person found by search
                                onOpen(0, person.id, person.username)
                            }
                        }
                        PersonRow(person, onClick)
                    }
                }
                // The spinner row sits below whatever results already arrived.
                if (vm.searchingPeople) {
                    item(key = "searching") {
                        Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = Dm.rose, strokeWidth = 2.dp)
                        }
                    }
                }
                // The empty row waits for the first load, so a cold start shows nothing rather
                // than a premature empty message.
                if (visible.isEmpty() && vm.people.isEmpty() && !vm.searchingPeople && vm.firstLoadDone) {
                    item(key = "empty") {
                        Text(
                            when {
                                vm.query.isNotBlank() -> "چیزی پیدا نشد."
                                isRequest -> "درخواست تازه‌ای نداری."
                                vm.archiveOpen -> "گفتگوی بایگانی‌شده‌ای نیست."
                                else -> "هنوز گفتگویی نداری؛ کسی را جستجو کن و سلام کن."
                            },
                            color = Dm.dim, fontSize = 13.5.sp, lineHeight = 24.sp, fontFamily = fpFontFamily,
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                        )
                    }
                }
            }
        }
    }

    // The sheet overlays the list while a thread is set; closing sets it back to null.
    sheetFor.value?.let { thread ->
        ThreadActionSheet(thread, vm) { sheetFor.value = null }
    }
    // Opened from the top-bar button or, on arrival, by DirectSettingsIntent.
    if (settingsOpen) {
        DirectSettingsSheet(vm) { settingsOpen = false }
    }
}

@Composable
private fun TabPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected pills use the accent fill with white text; others use the neutral surface.
    Text(
        label,
        color = if (selected) Color.White else FpTheme.textSoft,
        fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Dm.accent else FpTheme.surface3)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun SearchField(value: String, onValue: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Dm.well)
            .border(1.dp, Dm.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = FpTheme.textSoft)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            BasicTextField(
                value = value, onValueChange = onValue, singleLine = true,
                textStyle = TextStyle(color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily),
                cursorBrush = SolidColor(Dm.rose), modifier = Modifier.fillMaxWidth(),
            )
            // The hint is drawn in the same Box as the field, on top of it, and disappears as soon
            // as any character is typed.
            if (value.isEmpty()) Text("جستجوی گفتگو یا کاربر…", color = Dm.faint, fontSize = 14.sp, fontFamily = fpFontFamily)
        }
    }
}

/** "HH:mm" for today, otherwise the day label. */
private fun whenLabel(timestamp: String): String =
    if (dayLabel(timestamp) == "امروز") clockFa(timestamp) else dayLabel(timestamp)

/**
 * One conversation: avatar, name with pin / mute marks, the last message and the unread badge;
 * a request row carries accept and decline instead of the actions button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ThreadRow(
    thread: DirectThread,
    isRequest: Boolean,
    onOpen: () -> Unit,
    onShowSheet: () -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // A blank display name falls back to the username.
    val name = thread.user.display_name.ifBlank { thread.user.username }
    // A thread counts as unread when it has unread messages or has been flagged unread by hand,
    // even with a count of 0.
    val unread = thread.unread_count > 0 || thread.is_unread_flagged
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = if (isRequest) null else onShowSheet)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box {
            Avatar(thread.user.avatar_url, 50)
            // The online dot sits on the avatar's bottom-end corner.
            if (thread.user.is_online) {
                Box(Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(FpTheme.success)
                    .border(2.dp, Color(0xFF0D1420), CircleShape))
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize without pushing
                // the pin and mute icons off the row, while a short name takes only its own width.
                Text(name, color = FpTheme.text, fontSize = 14.5.sp,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium, fontFamily = fpFontFamily,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (thread.is_pinned) Icon(Icons.Filled.PushPin, "سنجاق‌شده", Modifier.size(13.dp), tint = Dm.faint)
                if (thread.is_muted) Icon(Icons.Outlined.NotificationsOff, "بی‌صدا", Modifier.size(13.dp), tint = Dm.faint)
                // The flexible spacer pushes the time to the far end of the row.
                Spacer(Modifier.weight(1f))
                Text(whenLabel(thread.last_message_at), color = Dm.faint, fontSize = 11.sp, fontFamily = fpFontFamily)
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val last = thread.last_message
                // A blank preview falls back to the message body. Own messages get a prefix, and
                // with no last message the line is empty.
                val preview = when {
                    last == null -> ""
                    last.is_mine -> "تو: " + last.preview.ifBlank { last.body }
                    else -> last.preview.ifBlank { last.body }
                }
                Text(preview, color = if (unread) FpTheme.text else Dm.dim, fontSize = 12.5.sp, fontFamily = fpFontFamily,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (unread) {
                    // A flagged thread with no unread count gets an empty badge, a bare dot,
                    // instead of a number.
                    Text(
                        if (thread.unread_count > 0) faNum(thread.unread_count) else "",
                        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
                        modifier = Modifier
                            .semantics { contentDescription = "پیام نخوانده" }
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (thread.is_muted) FpTheme.surface5 else Dm.accent)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }
        // Requests are answered in place with accept and decline instead of the options button.
        if (isRequest) {
            Text("پذیرفتن", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Dm.accent).clickable(onClick = onAccept)
                    .padding(horizontal = 12.dp, vertical = 7.dp))
            Text("حذف", color = FpTheme.text, fontSize = 12.sp, fontFamily = fpFontFamily,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(FpTheme.surface4).clickable(onClick = onDecline)
                    .padding(horizontal = 12.dp, vertical = 7.dp))
        } else {
            Box(Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onShowSheet), Alignment.Center) {
                Icon(Icons.Filled.MoreVert, "گزینه‌های گفتگو", Modifier.size(18.dp), tint = Dm.faint)
            }
        }
    }
}

/** A person found by search, to start a conversation with. */
@Composable
internal fun PersonRow(person: UserCardDto, onClick: () -> Unit) {
    // The whole row opens a conversation; the trailing label marks it as a message action.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(person.avatar_url, 44)
        Column(Modifier.weight(1f)) {
            Text(person.display_name.ifBlank { person.username }, color = FpTheme.text, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("@${person.username}", color = Dm.faint, fontSize = 12.sp, fontFamily = fpFontFamily, maxLines = 1)
        }
        Text("پیام", color = Dm.rose, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
    }
}

/** The archive drawer: how many chats are archived; open, it leads back to the chats. */
@Composable
internal fun ArchiveDrawerRow(count: Int, open: Boolean, onToggle: () -> Unit) {
    // Doubles as the exit from the archive: when open it offers the way back and hides the count.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(FpTheme.surface2)
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label switches between entering the archive and returning to the chats.
        Text(if (open) "بازگشت به گفتگوها" else "بایگانی", color = FpTheme.text, fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, modifier = Modifier.weight(1f))
        if (!open) Text(faNum(count), color = Dm.faint, fontSize = 12.5.sp, fontFamily = fpFontFamily)
    }
}

/** Pin, mute, unread, archive and delete for one conversation. */
@Composable
private fun ThreadActionSheet(thread: DirectThread, vm: ThreadListViewModel, onClose: () -> Unit) {
    // The sheet title uses the same name fallback as the row.
    val name = thread.user.display_name.ifBlank { thread.user.username }
    SolidSheet(title = name, onClose = onClose, heightFraction = 0.6f) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            // Every action calls the view model first and then closes the sheet, so a second tap
            // cannot act on the same thread.
            MenuRow(if (thread.is_pinned) "برداشتن سنجاق" else "سنجاق کردن", { vm.togglePin(thread); onClose() })
            MenuRow(if (thread.is_muted) "صدادار کردن" else "بی‌صدا کردن", { vm.toggleMute(thread); onClose() })
            // The label offers the opposite of the current state: with no unread count and no flag
            // it offers mark unread, otherwise mark read.
            MenuRow(if (thread.unread_count == 0 && !thread.is_unread_flagged) "علامت نخوانده" else "علامت خوانده‌شده", { vm.toggleUnread(thread); onClose() })
            MenuRow(if (thread.is_archived) "خروج از بایگانی" else "بایگانی", { vm.toggleArchiveOn(thread); onClose() })
            MenuRow("پاک کردن برای من", { vm.deleteThread(thread); onClose() }, FpTheme.danger)
            // Same call as delete for me, with everyone set.
            MenuRow("پاک کردن برای هر دو", { vm.deleteThread(thread, everyone = true); onClose() }, FpTheme.danger)
        }
    }
}

/** Who may message me, bubble appearance, text size and the blocked list, as four pages. */
@Composable
private fun DirectSettingsSheet(vm: ThreadListViewModel, onClose: () -> Unit) {
    // Settings are split between the view model, for privacy, block list and the messaging policy,
    // and DirectPrefsStore, for the local bubble style.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A fresh store remembered per Context, read and written independently of the one in
    // ChatScreen.
    val prefs = remember(ctx) { DirectPrefsStore(ctx.applicationContext) }
    val style by prefs.style.collectAsState(initial = DirectStyle())
    // Local to the sheet, so it opens on the main page each time.
    var page by remember { mutableStateOf(DirectSettingsPage.Main) }
    // The current policy is fetched every time the sheet opens.
    LaunchedEffect(Unit) { vm.loadPrivacy() }
    // Suspends until prefs.save finishes, so it runs in a coroutine.
    val save: (DirectStyle) -> Unit = { next -> scope.launch { prefs.save(next) } }
    // The title follows the page; the when covers every DirectSettingsPage value.
    val title = when (page) {
        DirectSettingsPage.Main -> "تنظیمات پیام‌ها"
        DirectSettingsPage.Appearance -> "ظاهر حباب‌ها"
        DirectSettingsPage.TextSize -> "اندازه‌ی متن"
        DirectSettingsPage.Blocked -> "کاربران مسدود"
    }
    SolidSheet(title = title, onClose = onClose, heightFraction = 0.85f) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            // Sub-pages get a back row at the top that returns to the main page.
            if (page != DirectSettingsPage.Main) MenuRow("‹ بازگشت", { page = DirectSettingsPage.Main }, Dm.rose)
            when (page) {
                DirectSettingsPage.Main -> {
                    Text("چه کسی می‌تواند به من پیام بدهد", color = Dm.faint, fontSize = 12.sp, fontFamily = fpFontFamily,
                        modifier = Modifier.padding(vertical = 8.dp))
                    val options = listOf(
                        SelectOption("open", "همه", "پیام کسانی که دنبالشان نمی‌کنی به درخواست‌ها می‌رود."),
                        SelectOption("following", "فقط کسانی که دنبال می‌کنم", "بقیه نمی‌توانند گفتگوی تازه شروع کنند."),
                        SelectOption("closed", "هیچ‌کس", "گفتگوهای فعلی می‌مانند؛ گفتگوی تازه‌ای شروع نمی‌شود."),
                    )
                    for (o in options) {
                        // The option matching the stored policy string is marked selected.
                        val selected = vm.privacy.dmPolicy == o.value
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .clickable { if (!selected) vm.savePrivacy(vm.privacy.copy(dmPolicy = o.value)) }
                                .padding(horizontal = 6.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // A radio look: a ring whose colour marks selection, with an inner dot
                            // filled only when selected.
                            Box(Modifier.size(18.dp).clip(CircleShape).border(2.dp, if (selected) Dm.rose else Dm.faint, CircleShape)
                                .padding(4.dp).clip(CircleShape).background(if (selected) Dm.rose else Color.Transparent))
                            Column(Modifier.weight(1f)) {
                                Text(o.label, color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily)
                                Text(o.hint, color = Dm.faint, fontSize = 11.5.sp, fontFamily = fpFontFamily)
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    MenuRow("ظاهر حباب‌ها", { page = DirectSettingsPage.Appearance })
                    MenuRow("اندازه‌ی متن", { page = DirectSettingsPage.TextSize })
                    // The block list is requested before switching pages, so the page opens with
                    // the spinner or the list.
                    MenuRow("کاربران مسدود", { vm.loadBlocked(); page = DirectSettingsPage.Blocked })
                }
                DirectSettingsPage.Appearance -> {
                    StylePreview(style)
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A preset counts as picked when hue and saturation match exactly;
                        // lightness is not compared.
                        for ((label, preset) in DirectStyle.PRESETS) {
                            val picked = style.mineHue == preset.mineHue && style.mineSaturation == preset.mineSaturation
                            Text(label, color = if (picked) Color.White else FpTheme.textSoft, fontSize = 12.sp, fontFamily = fpFontFamily,
                                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                    .background(if (picked) hsl(preset.mineHue, preset.mineSaturation, preset.mineLightness) else FpTheme.surface3)
                                    .clickable {
                                        // A preset sets hue, saturation and lightness together,
                                        // leaving the other style fields as they are.
                                        save(style.copy(mineHue = preset.mineHue, mineSaturation = preset.mineSaturation, mineLightness = preset.mineLightness))
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp))
                        }
                    }
                    Text("رنگ حباب من", color = Dm.faint, fontSize = 12.sp, fontFamily = fpFontFamily)
                    // Dragging the strip saves only the hue, keeping the current saturation and
                    // lightness.
                    HueStrip(style.mineHue) { save(style.copy(mineHue = it)) }
                    // Opacity 10..90 maps to the slider's 0..1. Stored 50 shows at 0.5, and a tap
                    // at 0.25 saves 10 + 20 = 30, truncated by toInt.
                    SliderRow("شفافیت", (style.bubbleOpacity - 10) / 80f, "${faNum(style.bubbleOpacity)}٪") {
                        save(style.copy(bubbleOpacity = (10 + it * 80).toInt()))
                    }
                    // Corner radius 4..28 dp maps to 0..1. Stored 16 shows at 0.5, and a tap at
                    // 0.75 saves 4 + 18 = 22.
                    SliderRow("گردی گوشه‌ها", (style.corner - 4) / 24f, faNum(style.corner)) {
                        save(style.copy(corner = (4 + it * 24).toInt()))
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("جابه‌جایی دو طرف گفتگو", color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily,
                            modifier = Modifier.weight(1f))
                        // Each toggle saves at once through save.
                        Switch(checked = style.mirrored, onCheckedChange = { save(style.copy(mirrored = it)) })
                    }
                    // Resets everything to the defaults except the text size, which is carried
                    // over.
                    MenuRow("بازگشت به پیش‌فرض", { save(DirectStyle(fontScale = style.fontScale)) }, Dm.faint)
                }
                DirectSettingsPage.TextSize -> {
                    StylePreview(style)
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Presets match by exact float equality, so a value set with the slider
                        // below usually leaves no preset highlighted.
                        for ((label, scale) in listOf("کوچک" to 0.9f, "معمولی" to 1f, "بزرگ" to 1.15f, "خیلی بزرگ" to 1.3f)) {
                            val picked = style.fontScale == scale
                            Text(label, color = if (picked) Color.White else FpTheme.textSoft, fontSize = 12.sp, fontFamily = fpFontFamily,
                                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                    .background(if (picked) Dm.accent else FpTheme.surface3)
                                    .clickable { save(style.copy(fontScale = scale)) }
                                    .padding(horizontal = 12.dp, vertical = 7.dp))
                        }
                    }
                    // Scale 0.8..1.4 maps to 0..1. A scale of 1.1 shows at 0.5, printed with two
                    // decimals in the US locale and then passed through faNum.
                    SliderRow("اندازه", (style.fontScale - 0.8f) / 0.6f, faNum("%.2f".format(java.util.Locale.US, style.fontScale))) {
                        // A tap at 0.25 saves 0.8 + 0.15 = 0.95.
                        save(style.copy(fontScale = 0.8f + it * 0.6f))
                    }
                }
                DirectSettingsPage.Blocked -> {
                    // The spinner shows only while loading with no names yet; a reload over an
                    // existing list keeps the list.
                    if (vm.blockedLoading && vm.blocked.isEmpty()) {
                        Box(Modifier.fillMaxWidth().padding(20.dp), Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = Dm.rose, strokeWidth = 2.dp)
                        }
                    } else if (vm.blocked.isEmpty()) {
                        Text("کسی را مسدود نکرده‌ای.", color = Dm.dim, fontSize = 13.sp, fontFamily = fpFontFamily,
                            modifier = Modifier.padding(vertical = 16.dp))
                    }
                    // Each blocked user gets a row with a control that calls unblock for that
                    // user.
                    for (user in vm.blocked) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Avatar(user.avatar_url, 40)
                            Column(Modifier.weight(1f)) {
                                Text(user.display_name.ifBlank { user.username }, color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily)
                                Text("@${user.username}", color = Dm.faint, fontSize = 12.sp, fontFamily = fpFontFamily)
                            }
                            Text("رفع مسدودی", color = Dm.rose, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
                                modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { vm.unblock(user) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** A mine / theirs pair of bubbles in [style]. */
@Composable
private fun StylePreview(style: DirectStyle) {
    // Draws a message from the peer and then one of the user's, with the style's fill, border,
    // corner and text scale, so changes show before leaving the page.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (mine in listOf(false, true)) {
            // The side flips when mirrored is set. Unmirrored, the user's bubble goes to the end
            // and the peer's to the start; mirrored swaps them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine != style.mirrored) Arrangement.End else Arrangement.Start) {
                Text(
                    if (mine) "سلام! امشب فیلم ببینیم؟" else "سلام، چه خبر؟",
                    color = FpTheme.text, fontSize = (14.5f * style.fontScale).sp, fontFamily = fpFontFamily,
                    modifier = Modifier.clip(RoundedCornerShape(style.corner.dp))
                        .background(if (mine) style.mineFill else style.theirFill)
                        .border(1.dp, if (mine) style.mineBorder else style.theirBorder, RoundedCornerShape(style.corner.dp))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                )
            }
        }
    }
}

/** The hue strip: tap or drag to pick a hue from the x position (0..360). */
@Composable
private fun HueStrip(hue: Float, onHue: (Float) -> Unit) {
    // The pointer handlers are keyed on Unit and never restart, so this keeps them calling the
    // newest onHue instead of the first one.
    val current by rememberUpdatedState(onHue)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(Brush.horizontalGradient((0..6).map { hsl(it * 60f, 0.72f, 0.58f) }))
            .pointerInput(Unit) {
                // Clamping pins taps beyond either edge to 0 or 360; a tap at half width gives 180.
                detectTapGestures { pos -> current((pos.x / size.width).coerceIn(0f, 1f) * 360f) }
            }
            .pointerInput(Unit) {
                // Only the absolute pointer position is used, not the drag amount, so overshooting drags pin
                // at 0 or 360.
                detectHorizontalDragGestures { change, _ ->
                    current((change.position.x / size.width).coerceIn(0f, 1f) * 360f)
                }
            },
        contentAlignment = AbsoluteAlignment.TopLeft,
    ) {
        // The marker is 6 dp wide and shifted back by half its width so it centres on the hue. Hue
        // 180 on a 300 dp strip puts its left edge at 147 dp. Absolute offset and TopLeft
        // alignment keep it unmirrored in RTL, matching the input.
        Box(Modifier.absoluteOffset(x = maxWidth * (hue / 360f) - 3.dp).width(6.dp).fillMaxHeight().background(Color.White))
    }
}

/** A labelled 0..1 slider: tap or drag along the track; in RTL the value grows from the right. */
@Composable
private fun SliderRow(label: String, fraction: Float, valueText: String, onValue: (Float) -> Unit) {
    // As in HueStrip, the handlers always call the latest onValue.
    val current by rememberUpdatedState(onValue)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row {
            Text(label, color = FpTheme.text, fontSize = 13.5.sp, fontFamily = fpFontFamily, modifier = Modifier.weight(1f))
            Text(valueText, color = Dm.faint, fontSize = 12.5.sp, fontFamily = fpFontFamily)
        }
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(22.dp)
                .pointerInput(rtl) {
                    detectTapGestures { pos ->
                        val f = (pos.x / size.width).coerceIn(0f, 1f)
                        // The value is mirrored when rtl is set, so a tap at a quarter of the width yields 0.75.
                        current(if (rtl) 1f - f else f)
                    }
                }
                .pointerInput(rtl) {
                    detectHorizontalDragGestures { change, _ ->
                        val f = (change.position.x / size.width).coerceIn(0f, 1f)
                        // The value comes from the absolute position rather than the drag delta, so overshoot
                        // clamps to 0 or 1 before the rtl flip.
                        current(if (rtl) 1f - f else f)
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The full-width track sits under the fill.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(FpTheme.surface4))
            // The fill is clamped to 0..1 and starts from the start edge, the right edge in RTL,
            // matching the flipped input.
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Dm.rose))
        }
    }
}
