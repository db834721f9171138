/*
 * Renders the support screen for a logged-in user, driven by one SupportViewModel from the given
 * factory. Local remembered state keeps the selected tab and whether the new-ticket or new-request
 * form is open. The body is chosen in a fixed order: open thread, thread loading, ticket form,
 * request form, and otherwise the two tabs. A single back action is worked out from the same state
 * and shared by the top bar and the system back handler. Toast text and the celebration item are
 * view-model fields that the screen shows and then clears or acknowledges.
 */
package co.lorrenor.app.feature.support

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.ContentRequestItem
import co.lorrenor.app.data.SupportTicket
import co.lorrenor.app.data.TicketDetailData
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.panelOf
import co.lorrenor.app.feature.offline.faDigits
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.SignInFirst
import co.lorrenor.app.ui.SupportViewModel
import co.lorrenor.app.ui.VMFactory

/**
 * Support: two tabs, the user's tickets (with a new-ticket form and each ticket's thread, reply
 * and close) and their content requests (with a new-request form); a fulfilled request is
 * celebrated once and then acknowledged to the server.
 *
 * Presentational over `SupportViewModel`.
 */
@Composable
fun SupportScreen(
    factory: VMFactory,
    session: SessionViewModel,
    onToLogin: () -> Unit,
    onBack: () -> Unit,
    onToMovie: (String) -> Unit,
) {
    // Returns before the view model is obtained, so a logged-out visit never triggers the ticket
    // or request loads.
    if (!session.isLoggedIn()) { SignInFirst("پشتیبانی", "برای پشتیبانی وارد شو.", onBack, onToLogin); return }

    // viewModel() returns the same instance across recompositions for the current
    // ViewModelStoreOwner, so lists and drafts persist while the screen recomposes.
    val vm: SupportViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    // Tab index: 0 is tickets and 1 is content requests, matching the label order in Tabs.
    var tab by remember { mutableIntStateOf(0) }
    // Form flags are set by the tabs' New buttons and cleared by back or by the create call's
    // completion callback.
    var newTicket by remember { mutableStateOf(false) }
    var newRequest by remember { mutableStateOf(false) }

    // Keyed on Unit, so both lists load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadTickets(); vm.loadRequests() }
    // Each new toast runs once; clearing it lets an identical message fire again later.
    LaunchedEffect(vm.toast) {
        // The effect restarts whenever vm.toast changes, including when it is set to null below;
        // that run finds null and does nothing.
        val t = vm.toast
        if (t != null) {
            Toast.makeText(ctx, t, Toast.LENGTH_LONG).show()
            vm.toast = null
        }
    }

    // Local copy so the null checks and the smart casts below see a single value.
    val thread = vm.openTicket
    // True while a thread is still loading, so back can cancel a thread before it appears.
    val inThread = thread != null || vm.threadLoading
    // Back leaves the thread or the open form first, then the screen.
    val back: () -> Unit = when {
        inThread -> vm::closeThread
        // The outer braces are the when branch and the inner braces are the lambda value; a single
        // pair would be an assignment rather than a () -> Unit.
        newTicket -> { { newTicket = false } }
        newRequest -> { { newRequest = false } }
        else -> onBack
    }
    // On the main tabs the handler is disabled, so system back goes to outer handlers, while the
    // top bar still calls onBack through back.
    BackHandler(enabled = inThread || newTicket || newRequest, onBack = back)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The title is the open ticket's subject, and otherwise "Support".
            FpTopBar(title = thread?.ticket?.subject ?: "پشتیبانی", onBack = back)
            // Branch order matters: an open thread wins over loading, and either wins over an open
            // form.
            when {
                thread != null -> TicketThread(vm, thread)
                vm.threadLoading -> Loading()
                // The form stays open, keeping its typed text, until createTicket runs the
                // callback that clears newTicket.
                newTicket -> NewItemForm("تیکت پشتیبانی جدید", "موضوع", "متن پیام", "ارسال تیکت", vm.busy) { subject, message ->
                    vm.createTicket(subject, message) { newTicket = false }
                }
                newRequest -> NewItemForm("درخواست فیلم یا سریال", "نام فیلم یا سریال", "توضیح (سال، کارگردان…)", "ثبت درخواست", vm.busy) { title, notes ->
                    vm.createRequest(title, notes) { newRequest = false }
                }
                else -> {
                    // Tabs and the list are shown only when no thread or form is active.
                    Tabs(tab) { tab = it }
                    if (tab == 0) TicketsTab(vm, onCreate = { newTicket = true })
                    else RequestsTab(vm, onCreate = { newRequest = true }, onToMovie = onToMovie)
                }
            }
        }
        // Drawn after the column inside the Box, so the overlay covers the whole screen; with no
        // linked movie, onWatch is null and only the OK button shows.
        vm.celebrate?.let { c ->
            Celebration(
                item = c,
                onWatch = c.movie?.let { m -> { vm.celebrationSeen(); onToMovie(m.slug) } },
                onDone = { vm.celebrationSeen() },
            )
        }
    }
}

@Composable
private fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("در حال بارگذاری…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The two tabs: tickets and content requests. */
@Composable
private fun Tabs(selected: Int, onSelect: (Int) -> Unit) {
    // Two equal-weight boxes; each reports its index, so the list order fixes which index means
    // tickets and which means requests.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("تیکت‌ها", "درخواست محتوا").forEachIndexed { i, label ->
            val on = i == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (on) FpColor.accentGlassFill else FpColor.glassFill)
                    .border(1.dp, if (on) FpColor.accentGlassBorder else FpColor.glassBorder, RoundedCornerShape(12.dp))
                    .clickable { onSelect(i) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, fontSize = 13.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal) }
        }
    }
}

@Composable
private fun TicketsTab(vm: SupportViewModel, onCreate: () -> Unit) {
    // Read once so the loading and empty checks and the items call use the same list.
    val items = vm.tickets
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header item of the tickets list: the "new ticket" button followed by a small gap.
        item {
            // The label text is fixed here rather than passed in, so every tickets list shows the same
            // button.
            NewButton(label = "تیکت پشتیبانی جدید", onClick = onCreate)
            Spacer(Modifier.height(2.dp))
        }
        // The loading row replaces only an empty list, so existing tickets stay visible during a
        // refresh; empty and not loading shows the "no tickets yet" note.
        if (vm.ticketsLoading && items.isEmpty()) item { Loading() }
        else if (items.isEmpty()) item { Text("هنوز تیکتی نداری.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        // Maps a list position to its ticket's key.
        items(items, key = { it.id }) { ticket ->
            // Keep the same click action while the view model and ticket are unchanged; it opens the
            // thread of the ticket captured here, even if the list later changes.
            val onOpen = remember(vm, ticket) { { vm.openThread(ticket.id); Unit } }
            // TicketCard gets the same onClick instance across recompositions while vm and ticket stay
            // equal.
            TicketCard(t = ticket, onClick = onOpen)
        }
    }
}

/** A wide outlined button that starts a new ticket or request. */
@Composable
internal fun NewButton(label: String, onClick: () -> Unit) {
    // The whole box is the touch target, and the label gets a "+" prefix.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(FpColor.accentGlassFill)
            .border(1.dp, FpColor.accentGlassBorder, RoundedCornerShape(FpRadius.sm))
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) { Text("+  $label", fontSize = 13.5.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Any status other than "answered" or "closed" falls to the blue "open" label.
 */
private fun ticketStatus(status: String): Pair<String, Color> = when (status) {
    "answered" -> "پاسخ داده شد" to FpColor.onlineGreen
    "closed" -> "بسته" to Color(0xFF8A94A6)
    else -> "باز" to FpColor.brandBlue
}

/** One ticket in the list: subject, status, message count and last update; a dot when unread. */
@Composable
internal fun TicketCard(t: SupportTicket, onClick: () -> Unit) {
    // Unread switches the border to the accent colour and appends "new reply" to the meta line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(FpColor.glassFill)
            .border(1.dp, if (t.unread) FpColor.accentGlassBorder else FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t.subject, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            val (label, color) = ticketStatus(t.status)
            Text(label, fontSize = 11.sp, color = color, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        // The date falls back to created_fa when updated_fa is blank; e.g. 3 messages and a blank
        // update give "۳ پیام · " plus the creation date.
        Text(
            "${faDigits(t.messages_count)} پیام · ${t.updated_fa.ifBlank { t.created_fa }}" + if (t.unread) " · پاسخ تازه" else "",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A labelled text field; the label is also its content description. */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, singleLine: Boolean = true) {
    // Multi-line fields start three lines tall, while single-line ones keep one line.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
    )
}

/** A new ticket or request: its [heading], a one-line [first] field, a longer [second] one and the [action]. */
@Composable
private fun NewItemForm(heading: String, first: String, second: String, action: String, busy: Boolean, onSend: (String, String) -> Unit) {
    // Form text is remembered per form instance, so it resets when the form leaves composition
    // after sending or going back.
    var a by remember { mutableStateOf("") }
    var b by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(heading, fontWeight = FontWeight.Bold)
        Field(a, { a = it }, first)
        Field(b, { b = it }, second, singleLine = false)
        // enabled depends only on busy, so onSend gets the two strings exactly as typed, blank
        // ones included.
        Button(onClick = { onSend(a, b) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(action) }
    }
}

/** A ticket's messages, then the reply box and the close action while it is open. */
@Composable
private fun TicketThread(vm: SupportViewModel, d: TicketDetailData) {
    // A closed ticket shows a note instead of the reply box and the close action.
    val closed = d.ticket.status == "closed"
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Messages have no key, so their items are identified by position.
        items(d.messages) { m ->
            // Support's messages sit on the other side, in the accent glass.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.from_support) Arrangement.End else Arrangement.Start) {
                // Bubbles take 85% of the width; the Row's arrangement pushes support's bubbles to
                // the end and the user's to the start.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .clip(RoundedCornerShape(FpRadius.sm))
                        .background(if (m.from_support) FpColor.accentGlassFill else FpColor.glassFillStrong)
                        .padding(12.dp),
                ) {
                    Text(if (m.from_support) "پشتیبانی" else "شما", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(m.body, fontSize = 13.sp)
                    if (m.created_fa.isNotBlank()) Text(m.created_fa, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item {
            Spacer(Modifier.height(6.dp))
            if (closed) {
                Text("این تیکت بسته شده است.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            } else {
                // The reply draft is held in vm.reply, and sending is allowed only when it is
                // non-blank and no request is busy.
                Field(vm.reply, { vm.reply = it }, "پاسخ شما", singleLine = false)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { vm.sendReply() }, enabled = !vm.busy && vm.reply.isNotBlank()) { Text("ارسال پاسخ") }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "بستن تیکت",
                        color = FpColor.brandRed,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { vm.closeTicket(d.ticket.id) }.padding(8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Any status other than "done" or "rejected" shows the amber "under review" label.
 */
private fun requestStatus(status: String): Pair<String, Color> = when (status) {
    "done" -> "اضافه شد" to FpColor.onlineGreen
    "rejected" -> "رد شد" to FpColor.brandRed
    else -> "در حال بررسی" to Color(0xFFFFC84F)
}

@Composable
private fun RequestsTab(vm: SupportViewModel, onCreate: () -> Unit, onToMovie: (String) -> Unit) {
    val items = vm.requests
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { NewButton(label = "درخواست فیلم یا سریال", onClick = onCreate) }
        // Same rule as the tickets tab: the loading row appears only while no requests are cached.
        if (vm.requestsLoading && items.isEmpty()) item { Loading() }
        else if (items.isEmpty()) item { Text("هنوز درخواستی نداری.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        items(items, key = { it.id }) { r -> RequestCard(r, onToMovie) }
    }
}

@Composable
private fun RequestCard(r: ContentRequestItem, onToMovie: (String) -> Unit) {
    // The card itself is not clickable; only the movie link below navigates.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(FpColor.glassFill)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(r.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            val (label, color) = requestStatus(r.status)
            Text(label, fontSize = 11.sp, color = color, fontWeight = FontWeight.Bold)
        }
        if (r.notes.isNotBlank()) Text(r.notes, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (r.admin_note.isNotBlank()) Text("پاسخ: " + r.admin_note, fontSize = 12.sp)
        if (r.created_fa.isNotBlank()) Text(r.created_fa, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The watch link appears only when the request carries a movie, and it passes that movie's
        // slug.
        r.movie?.let { m ->
            Text(
                "دیدن «${m.title}»",
                color = FpColor.brandBlue,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onToMovie(m.slug) }.padding(top = 6.dp),
            )
        }
    }
}

/** The one-time "your title is here" card over the screen; either button acknowledges it. */
@Composable
private fun Celebration(item: ContentRequestItem, onWatch: (() -> Unit)?, onDone: () -> Unit) {
    // The full-size scrim is clickable with no ripple, so tapping it acknowledges the item just
    // like OK.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(panelOf(Color(0xB305070C)))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDone),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.84f)
                .clip(RoundedCornerShape(FpRadius.md))
                .background(panelOf(Color(0xFF141A2A)))
                .border(1.dp, FpTheme.hairlineStrong, RoundedCornerShape(FpRadius.md))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🎉", fontSize = 40.sp)
            Spacer(Modifier.height(8.dp))
            // The linked movie's title is preferred over the title the user typed in the request.
            Text("«${item.movie?.title ?: item.title}» اضافه شد!", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("درخواستت انجام شد؛ حالا می‌توانی تماشایش کنی.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            Row {
                // The Watch button, which acknowledges and then navigates, exists only when a
                // movie is linked.
                if (onWatch != null) {
                    Button(onClick = onWatch) { Text("تماشا") }
                    Spacer(Modifier.width(10.dp))
                }
                Button(onClick = onDone) { Text("باشه") }
            }
        }
    }
}
