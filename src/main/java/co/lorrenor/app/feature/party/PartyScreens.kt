package co.lorrenor.app.feature.party

import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.Episode
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.RoomStateResponse
import co.lorrenor.app.data.Season
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.data.WatchMember
import co.lorrenor.app.data.WpHistoryItem
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.designsystem.panelOf
import co.lorrenor.app.feature.detail.Reveal
import co.lorrenor.app.feature.offline.faDigits
import co.lorrenor.app.ui.PartyHubViewModel
import co.lorrenor.app.ui.PartyInviteViewModel
import co.lorrenor.app.ui.PartyInvitesViewModel
import co.lorrenor.app.ui.PartyLobbyViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.atName
import co.lorrenor.app.ui.avatarModel
import coil.compose.AsyncImage
import java.util.Locale

/*
 * The watch-party screens outside the room: the hub (friends watching now, history, join by code),
 * a party's lobby (members, requests, privacy, invite sheet with the gift queue, start, leave, end)
 * and the shell's overlays for an incoming invite and a host's join request.
 */

/**
 * As a private top-level enum, it is visible only to code in this file.
 */
private enum class GlassTone {
    Blue,
    Plain,
    Danger,
}

/** A pill-shaped glass button in one of the three tones. */
@Composable
private fun PartyGlassButton(text: String, modifier: Modifier = Modifier, tone: GlassTone = GlassTone.Plain, enabled: Boolean = true, onClick: () -> Unit) {
    val (fill, border, fg) = when (tone) {
        GlassTone.Blue -> Triple(FpColor.accentGlassFill, FpColor.accentGlassBorder, FpTheme.accentText)
        GlassTone.Plain -> Triple(FpColor.glassFillStrong, FpColor.glassBorder, FpTheme.text)
        GlassTone.Danger -> Triple(Color(0x24FF304F), Color(0x47FF304F), Color(0xFFFF8FA0))
    }
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(fill)
            .border(1.dp, border, RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A dot that breathes, for "live" labels. */
@Composable
private fun PulseDot(color: Color, size: Dp) {
    val a by rememberInfiniteTransition(label = "pulse").animateFloat(
        1f, 0.35f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "pulseAlpha",
    )
    Box(Modifier.size(size).alpha(a).clip(CircleShape).background(color))
}

/** A glass card; [top] draws above the content, edge to edge. */
@Composable
private fun SectionCard(top: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(FpRadius.md))
            .background(FpColor.glassFill)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.md)),
    ) {
        top?.invoke()
        Column(Modifier.padding(14.dp), content = content)
    }
}

/** A small rounded label. */
@Composable
private fun BadgePill(text: String, bg: Color, fg: Color, border: Color) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
    )
}

/** Shows a view model's one-shot toast and clears it. */
@Composable
private fun ToastOf(message: String?, clear: () -> Unit) {
    val ctx = LocalContext.current
    LaunchedEffect(message) { message?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); clear() } }
}

// ───────────────────────────── Hub ─────────────────────────────

/**
 * The watch-party hub: join a room by its code, friends watching now (watch together or ask to
 * join), and the group-watch history with the rooms one may go back to.
 */
@Composable
fun PartyHubScreen(factory: VMFactory, onJoinCode: (String) -> Unit, onBack: () -> Unit) {
    val vm: PartyHubViewModel = viewModel(factory = factory)
    LaunchedEffect(Unit) { vm.load() }
    ToastOf(vm.toast) { vm.toast = null }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        FpTopBar(onBack = onBack, title = "تماشای گروهی", subtitle = "با دوستانت هم‌زمان تماشا کن")
        SectionCard {
            Text("ورود با کد اتاق", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CodeField(vm.code, { vm.code = it }, "کد اتاق", Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                PartyGlassButton("ورود", Modifier.width(88.dp).height(40.dp), tone = GlassTone.Blue, enabled = !vm.busy) {
                    vm.joinByCode(onJoinCode)
                }
            }
            vm.error?.let { Text(it, color = FpTheme.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        }
        SectionCard { PartyHubWatchingContent(vm) }
        SectionCard { PartyHubScreenHistoryContent(vm, onJoinCode) }
        Spacer(Modifier.height(24.dp))
    }
}

/** A one-line field on the glass well; [hint] is its placeholder and its label for accessibility. */
@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(FpColor.glassWell)
            .border(1.dp, Color(0x1CFFFFFF), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        if (value.isEmpty()) Text(hint, color = FpTheme.textMuted, fontSize = 13.sp)
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = hint },
            textStyle = TextStyle(fontSize = 13.sp, color = FpTheme.text, fontFamily = fpFontFamily),
            cursorBrush = SolidColor(FpColor.brandBlue),
        )
    }
}

/**
 * This emits its rows straight into the caller's layout without a container, so the caller
 * must supply a vertical parent.
 */
@Composable
private fun PartyHubWatchingContent(vm: PartyHubViewModel) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        PulseDot(FpColor.onlineGreen, 8.dp)
        Spacer(Modifier.width(7.dp))
        Text("دوستان در حال تماشا", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(10.dp))

    if (vm.watchingNow.isEmpty()) {
        Text("الان کسی از دوستانت در حال تماشای گروهی نیست.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    } else {
        vm.watchingNow.forEach { w ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = avatarModel(w.avatar_url), contentDescription = null,
                    modifier = Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(10.dp))
                // Weight 1 lets the text column take only the width left after the avatar and
                // the fixed-width button, so long names never push the button off the row.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // A blank display name, whether empty or whitespace only, falls back to
                    // the username.
                    Text(w.display_name.ifBlank { w.username }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(w.movie.title, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
                // Only the exact kind "solo" starts watching together by item id. Any other
                // value, including an empty or unknown one, falls through to a join request by
                // room code.
                if (w.kind == "solo") {
                    PartyGlassButton("تماشا با هم", Modifier.width(104.dp).height(38.dp),
                        tone = GlassTone.Blue, onClick = { vm.watchSolo(w.id) })
                } else {
                    PartyGlassButton("پیوستن", Modifier.width(88.dp).height(38.dp),
                        tone = GlassTone.Blue, onClick = { vm.requestJoin(w.room_code) })
                }
            }
        }
    }
}

/**
 * Lists the group-watch history from vm.history. Rows marked rejoinable get a button that passes
 * that entry's room_code to onLobby.
 */
@Composable
private fun PartyHubScreenHistoryContent(vm: PartyHubViewModel, onLobby: (String) -> Unit) {
    Text("تاریخچهٔ تماشای گروهی", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    // With no history, one hint line is shown in place of the rows.
    if (vm.history.isEmpty()) {
        Text("هنوز تماشای گروهی نداشته‌ای.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    } else {
        vm.history.forEach { h: WpHistoryItem ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The poster is a fixed 40×58 dp, cropped to fill. The panel background shows
                // behind it until an image is drawn.
                AsyncImage(
                    model = h.movie.poster_url,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp, 58.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(panelOf(Color(0xFF0E1626))),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the title column the leftover width, so the 88 dp button is
                // never squeezed. Long titles are cut to one line.
                Column(Modifier.weight(1f)) {
                    Text(h.movie.title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Any role other than exactly "host" is shown as guest.
                    Text(
                        if (h.role == "host") "میزبان بودید" else "مهمان بودید",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                    )
                }
                // Entries that are not rejoinable show no button, and the text column fills the
                // row.
                if (h.rejoinable) {
                    PartyGlassButton("بازگشت", Modifier.width(88.dp).height(38.dp),
                        tone = GlassTone.Blue, onClick = { onLobby(h.room_code) })
                }
            }
        }
    }
}

// ───────────────────────────── Lobby ─────────────────────────────

/**
 * A party's lobby before the room plays: the host sees the members, join requests, privacy and the
 * invite sheet and starts or ends the party; a guest joins, declines or leaves. Once the room is
 * live and the viewer is in it, [onRoomReady] takes over.
 */
@Composable
fun PartyLobbyScreen(
    factory: VMFactory,
    code: String,
    onRoomReady: (String) -> Unit,
    onBack: () -> Unit,
    onOpenSub: () -> Unit,
    onUpgrade: (String, String) -> Unit,
) {
    val vm: PartyLobbyViewModel = viewModel(factory = factory)
    LaunchedEffect(code) { vm.openRoom(code) }
    ToastOf(vm.toast) { vm.toast = null }
    LaunchedEffect(vm.needSubscription) {
        if (vm.needSubscription) { vm.needSubscription = false; onOpenSub() }
    }
    val s = vm.state
    val joinedMe = s?.me?.member_status == "joined" || s?.me?.is_host == true
    // A live room takes every member who is in it to the room.
    LaunchedEffect(s?.room_status, joinedMe) {
        if (s != null && s.room_status == "live" && joinedMe) onRoomReady(s.room.room_code.ifBlank { code })
    }
    val kickTarget = remember { mutableStateOf<WatchMember?>(null) }
    var inviting by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        FpTopBar(onBack = onBack, title = "اتاق تماشا", subtitle = s?.room?.movie?.title)
        val gone = when {
            vm.kicked -> "میزبان شما را از این اتاق بیرون کرد."
            vm.ended != null -> vm.ended
            vm.notFound != null -> vm.notFound
            else -> null
        }
        if (gone != null) {
            SectionCard {
                Text(gone, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                PartyGlassButton("بازگشت", Modifier.fillMaxWidth(), onClick = onBack)
            }
            return@Column
        }
        if (s == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Column
        }
        // The room card: poster, title, code and privacy.
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = s.room.movie.poster_url, contentDescription = null,
                    modifier = Modifier.size(48.dp, 70.dp).clip(RoundedCornerShape(8.dp)).background(panelOf(Color(0xFF0E1626))),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.room.movie.title, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("کد اتاق: " + s.room.room_code, color = FpTheme.textSoft, fontSize = 12.sp)
                    s.room.host?.let { Text("میزبان: " + it.display_name.ifBlank { it.username }, color = FpTheme.textSoft, fontSize = 12.sp) }
                }
                // The icon is always drawn; only its tint tells private from public rooms.
                val tint = if (s.is_private) FpTheme.accentText else FpTheme.textMuted
                // A null content description makes accessibility services skip this icon.
                Icon(Icons.Filled.Lock, null, Modifier.size(15.dp), tint = tint)
            }
            if (s.host_absent && s.host_absent_message.isNotBlank()) {
                Text(s.host_absent_message, color = FpTheme.warn, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        JoinedSectionContent(s.members.filter { it.is_joined }, s, kickTarget)
        val invited = s.members.filter { !it.is_joined }
        if (invited.isNotEmpty()) {
            SectionCard {
                Text("دعوت‌شده‌ها", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                invited.forEach { m ->
                    Text(m.display_name.ifBlank { m.username }, color = FpTheme.textSoft, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
        if (s.me.is_host) {
            if (s.requests.isNotEmpty()) {
                SectionCard {
                    Text("درخواست‌های پیوستن", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    s.requests.forEach { r ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(r.display_name.ifBlank { r.username }, Modifier.weight(1f), fontSize = 13.sp)
                            PartyGlassButton("پذیرفتن", Modifier.width(88.dp), tone = GlassTone.Blue) { vm.approve(r.id) }
                        }
                    }
                }
            }
            SectionCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (s.is_private) "اتاق خصوصی است" else "اتاق عمومی است", Modifier.weight(1f), fontSize = 13.sp)
                    PartyGlassButton(if (s.is_private) "عمومی کن" else "خصوصی کن", Modifier.width(100.dp)) { vm.setPrivacy(!s.is_private) }
                }
                Spacer(Modifier.height(10.dp))
                PartyGlassButton("دعوت دوستان", Modifier.fillMaxWidth()) { inviting = true }
                Spacer(Modifier.height(10.dp))
                StartButton("شروع تماشا", 19.dp) { vm.start() }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PartyGlassButton("خروج موقت", Modifier.weight(1f)) { vm.hostLeaveTemporarily(onBack) }
                    PartyGlassButton("پایان اتاق", Modifier.weight(1f), tone = GlassTone.Danger) { vm.hostEnd(onBack) }
                }
            }
        } else {
            SectionCard {
                if (joinedMe) {
                    Text("منتظر شروع تماشا توسط میزبان…", color = FpTheme.textSoft, fontSize = 13.sp)
                } else {
                    StartButton("ورود به اتاق", 20.dp, enabled = !vm.joinBusy) { vm.join() }
                    if (s.me.member_status == "invited") {
                        Spacer(Modifier.height(10.dp))
                        PartyGlassButton("رد دعوت", Modifier.fillMaxWidth()) { vm.declineInvite(onBack) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                PartyGlassButton("خروج از اتاق", Modifier.fillMaxWidth(), tone = GlassTone.Danger) { vm.leaveGuest(onBack) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    kickTarget.value?.let { m ->
        SolidSheet("بیرون کردن عضو", { kickTarget.value = null }, 0.3f) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text("${m.display_name.ifBlank { m.username }} از اتاق بیرون شود؟", fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                PartyGlassButton("بیرون کن", Modifier.fillMaxWidth(), tone = GlassTone.Danger) {
                    kickTarget.value = null
                    vm.kickMember(m.id)
                }
            }
        }
    }
    if (inviting) {
        PartyInviteSheet(
            factory, roomCode = s?.room?.room_code ?: code, movie = null,
            onLobby = { inviting = false }, onClose = { inviting = false },
            onOpenSub = onOpenSub, onUpgrade = onUpgrade,
        )
    }
}

/** The red call to action with the play mark; [iconSize] is the mark's size. */
@Composable
private fun StartButton(text: String, iconSize: Dp, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
            .background(if (enabled) FpColor.brandRed else Color(0x24FFFFFF))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(iconSize), tint = FpTheme.text)
        Spacer(Modifier.width(6.dp))
        Text(text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Every member item below receives the same kickTarget state object, which stays owned by the
 * caller.
 */
@Composable
private fun JoinedSectionContent(
    joined: List<co.lorrenor.app.data.WatchMember>,
    s: RoomStateResponse,
    kickTarget: MutableState<co.lorrenor.app.data.WatchMember?>,
) {
    SectionCard(top = null) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("اعضای اتاق", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Shows joined count, then capacity, both through faDigits, e.g. 3 members in a
            // room of 8 gives "3 از 8". RoundedCornerShape(50) is 50 percent, which makes a
            // pill.
            Text(
                "${faDigits(joined.size)} از ${faDigits(s.capacity)}",
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(FpColor.accentGlassFill)
                    .border(1.dp, FpColor.accentGlassBorder, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = FpTheme.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Members stagger in one by one (revealIndex 2+).
        joined.forEachIndexed { i, m ->
            Reveal(index = 2 + i) {
                MemberRevealItem(m, s, kickTarget)
            }
            // Spacers go only between items, so none trails the last one and an empty list
            // draws nothing under the header.
            if (i < joined.lastIndex) Spacer(Modifier.height(6.dp))
        }
    }
}

/** One member: avatar, name, role and presence; the host may pick a guest to kick. */
@Composable
private fun MemberRevealItem(m: WatchMember, s: RoomStateResponse, kickTarget: MutableState<WatchMember?>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = avatarModel(m.avatar_url), contentDescription = null,
            modifier = Modifier.size(34.dp).clip(CircleShape), contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(m.display_name.ifBlank { m.username }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (m.role == "host") BadgePill("میزبان", FpColor.accentGlassFill, FpTheme.accentText, FpColor.accentGlassBorder)
            }
            Text(if (m.is_present) "در اتاق" else "بیرون از اتاق", color = FpTheme.textMuted, fontSize = 11.sp)
        }
        if (s.me.is_host && m.role != "host") {
            PartyGlassButton("بیرون کردن", Modifier.width(92.dp), tone = GlassTone.Danger) { kickTarget.value = m }
        }
    }
}

/** Where a series party starts: a season row, then that season's episodes. */
@Composable
private fun EpisodeStartPicker(
    movie: MovieDetail,
    seasonIdx: Int,
    episodeNo: Int,
    onSeasonChange: (Int) -> Unit,
    onEpisodeChange: (Int) -> Unit,
) {
    val season = movie.seasons.getOrNull(seasonIdx) ?: return
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        movie.seasons.forEachIndexed { i, se ->
            PickChip(i == seasonIdx, { onSeasonChange(i) }) { EpisodeStartPickerSeasonLabel(se) }
        }
    }
    Spacer(Modifier.height(6.dp))
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        season.episodes.forEach { ep ->
            PickChip(ep.episode_number == episodeNo, { onEpisodeChange(ep.episode_number) }) { EpisodeStartPickerEpisodeLabel(ep) }
        }
    }
}

@Composable
private fun PickChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) FpColor.accentGlassFill else FpColor.glassFill)
            .border(1.dp, if (selected) FpColor.accentGlassBorder else FpColor.glassBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { label() }
}

@Composable
private fun EpisodeStartPickerSeasonLabel(season: Season) {
    // A title that is empty or only whitespace falls back to the fixed prefix plus
    // season_number passed through faDigits.
    val label: String = season.title.takeIf { title -> !title.isBlank() } ?: ("فصل " + faDigits(season.season_number))
    Text(label, fontFamily = fpFontFamily)
}

@Composable
private fun EpisodeStartPickerEpisodeLabel(episode: Episode) {
    // The label is built only from episode_number through faDigits. The episode's own title is
    // not shown.
    Text("قسمت " + faDigits(episode.episode_number), fontFamily = fpFontFamily)
}

/**
 * Writes picker changes straight into the caller-owned state. A season change always resets the
 * episode to 1.
 */
@Composable
private fun PartyInviteSheetEpisodePicker(
    movie: MovieDetail,
    seasonIdx: MutableIntState,
    episodeNo: MutableIntState,
) {
    EpisodeStartPicker(
        movie = movie,
        seasonIdx = seasonIdx.intValue,
        episodeNo = episodeNo.intValue,
        // Switching season restarts from the first episode
        onSeasonChange = { i -> seasonIdx.intValue = i; episodeNo.intValue = 1 },
        onEpisodeChange = { i -> episodeNo.intValue = i },
    )
}

/**
 * Delegates entirely to WatchingNowBlock and adds no layout of its own.
 */
@Composable
private fun PartyInviteWatchingNow(vm: PartyInviteViewModel) {
    WatchingNowBlock(vm)
}

/** Friends who are watching now, each with "watch together". */
@Composable
private fun WatchingNowBlock(vm: PartyInviteViewModel) {
    if (vm.watching.isEmpty()) return
    Text("دوستان در حال تماشا", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    vm.watching.forEach { w ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(w.display_name.ifBlank { w.username } + " · " + w.movie.title, Modifier.weight(1f), fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (w.kind == "solo") PartyGlassButton("تماشا با هم", Modifier.width(104.dp), tone = GlassTone.Blue) { vm.watchSolo(w.id) }
        }
    }
}

/** How a gift checkout is under way: busy, its error, and the step that readies it. */
class GiftCheckout(
    val busy: Boolean = false,
    val error: String? = null,
    val prepare: (onReady: () -> Unit) -> Unit = { it() },
)

@Composable
private fun GiftOfferPlanRow(plan: SubscriptionPlan, waiting: Boolean, chosen: MutableState<String>, onCheckout: (String) -> Unit) {
    // The gradient is drawn over the base fill and fades out by half height. Taps are ignored
    // while waiting, so no second checkout can start from this row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(if (plan.is_featured) FpColor.accentGlassFill else Color(0x0EFFFFFF))
            .background(Brush.verticalGradient(0f to Color(0x12FFFFFF), 0.5f to Color.Transparent))
            .border(
                1.dp,
                if (plan.is_featured) FpColor.accentGlassBorder else FpColor.glassBorder,
                RoundedCornerShape(FpRadius.sm)
            )
            .clickable(enabled = !waiting) {
                // chosen is set before onCheckout so that, once waiting turns true, the
                // spinner check matches this row.
                chosen.value = plan.plan_key
                onCheckout(plan.plan_key)
            }
            .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the remaining width, so the price or spinner keeps its
        // natural width at the row end.
        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(plan.title, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                if (!plan.badge.isBlank()) {
                    BadgePill(plan.badge, Color(0x24FFC84F), Color(0xFFFFE9B8), Color(0x40FFC84F))
                }
            }
            if (!plan.subtitle.isBlank()) {
                Text(
                    plan.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Spinner only on the plan whose checkout is pending
        if (waiting && chosen.value == plan.plan_key) {
            CircularProgressIndicator(
                Modifier.size(18.dp),
                color = FpColor.imdbGold,
                strokeWidth = 2.dp
            )
        } else {
            // Locale.US gives ASCII digits with comma grouping, for example 150000 becomes
            // "150,000" before faDigits. %,d needs an integral value, or String.format throws.
            val price = String.format(Locale.US, "%,d", plan.base_price_toman)
            Text(
                faDigits(price) + " تومان",
                color = FpColor.imdbGold,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The head of the gift queue: an invitee without a subscription, the plans to gift, and "later".
 * A plan hands over to checkout for that username, then the queue moves on.
 */
@Composable
private fun GiftOffer(vm: PartyInviteViewModel, checkout: GiftCheckout, onUpgrade: (String, String) -> Unit) {
    val offer = vm.giftQueue.firstOrNull() ?: return
    val chosen = remember(offer.username) { mutableStateOf("") }
    Column(
        Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(FpColor.glassFillStrong).border(1.dp, FpColor.glassBorder, RoundedCornerShape(14.dp)).padding(12.dp),
    ) {
        Text("${offer.displayName} اشتراک ندارد؛ برایش اشتراک هدیه می‌خری؟", fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 8.dp))
        vm.plans.forEach { plan ->
            GiftOfferPlanRow(plan, checkout.busy, chosen) { key ->
                checkout.prepare { onUpgrade(key, offer.username); vm.advanceGift() }
            }
        }
        checkout.error?.let { Text(it, color = FpTheme.danger, fontSize = 12.sp) }
        Text("بعداً", color = FpTheme.accentText, fontWeight = FontWeight.Bold, fontSize = 12.sp,
            modifier = Modifier.clickable { vm.advanceGift() }.padding(4.dp))
    }
}

/**
 * Pick up to six friends and invite them: into [roomCode]'s room, or (with [movie]) into a new room
 * on that title, from the episode picked for a series. Friends without a subscription are then
 * offered a gift; the lobby follows once the queue is done.
 */
@Composable
fun PartyInviteSheet(
    factory: VMFactory,
    roomCode: String?,
    movie: MovieDetail?,
    onLobby: (String) -> Unit,
    onClose: () -> Unit,
    onOpenSub: () -> Unit,
    onUpgrade: (String, String) -> Unit,
) {
    val vm: PartyInviteViewModel = viewModel(factory = factory)
    LaunchedEffect(roomCode) { vm.open(roomCode) }
    ToastOf(vm.toast) { vm.toast = null }
    // A room that needs a subscription hands over to the subscription sheet.
    LaunchedEffect(vm.needSubscription) {
        if (vm.needSubscription) { vm.needSubscription = false; onClose(); onOpenSub() }
    }
    val seasonIdx = remember { mutableIntStateOf(0) }
    val episodeNo = remember { mutableIntStateOf(1) }
    SolidSheet("دعوت به تماشای گروهی", onClose, 0.85f) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text("تا ۶ دوست را برای تماشای هم‌زمان انتخاب کن.", color = FpTheme.textSoft, fontSize = 12.sp)
            if (movie != null && movie.is_series) PartyInviteSheetEpisodePicker(movie, seasonIdx, episodeNo)
            PartyInviteWatchingNow(vm)
            CodeField(vm.query, { vm.query = it; vm.loadFriends() }, "جستجوی دوستان", Modifier.fillMaxWidth().padding(top = 8.dp))
            vm.status?.let { Text(it, color = FpTheme.textSoft, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
            GiftOffer(vm, GiftCheckout(), onUpgrade)
            Spacer(Modifier.height(10.dp))
            if (vm.loadingFriends) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(vm.friends, key = { it.id }) { f ->
                    val picked = f.id in vm.selected
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(FpRadius.sm))
                            .background(if (picked) Color(0x22FF304F) else FpColor.glassFill)
                            .clickable(enabled = !f.in_room) { vm.toggle(f) }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AsyncImage(
                            model = avatarModel(f.avatar_url), contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(34.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(f.display_name.ifBlank { f.username }, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text(atName(f.username), color = FpTheme.textSoft, fontSize = 11.sp)
                        }
                        when {
                            f.in_room -> BadgePill("در اتاق", FpColor.accentGlassFill, FpTheme.accentText, FpColor.accentGlassBorder)
                            !f.has_stream -> Text("هدیه", color = FpColor.imdbGold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { vm.giftFor(f) }.padding(6.dp))
                        }
                        if (picked) Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = FpColor.brandRed)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            val ready = vm.selected.isNotEmpty() && !vm.busy
            Text(
                if (roomCode == null) "ساخت اتاق و دعوت" else "ارسال دعوت", color = Color.White, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
                    .background(if (ready) FpColor.brandRed else Color(0x24FFFFFF))
                    .clickable(enabled = ready) {
                        val series = movie?.is_series == true
                        vm.submit(
                            movie?.slug.orEmpty(),
                            if (series) movie?.seasons?.getOrNull(seasonIdx.intValue)?.season_number ?: 0 else 0,
                            if (series) episodeNo.intValue else 0,
                            onLobby = onLobby,
                        )
                    }
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

// ───────────────────────────── Shell overlays ─────────────────────────────

/**
 * An incoming invite over any shell screen: accept opens the lobby ([onPublish]); a viewer without a
 * stream is sent to the subscription sheet instead ([onDemoteToPredecessor]); decline tells the host.
 */
@Composable
fun PartyInviteModal(vm: PartyInvitesViewModel, onPublish: (String) -> Unit, onDemoteToPredecessor: () -> Unit) {
    val inv = vm.current ?: return
    ToastOf(vm.toast) { vm.toast = null }
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth().clip(RoundedCornerShape(FpRadius.lg))
                .background(Brush.verticalGradient(listOf(Color(0xFF182238), Color(0xFF0E1420))))
                .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.lg))
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AsyncImage(
                model = avatarModel(inv.host.avatar_url), contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(56.dp).clip(CircleShape),
            )
            Spacer(Modifier.height(10.dp))
            Text("${inv.host.display_name.ifBlank { inv.host.username }} تو را به تماشای «${inv.movie.title}» دعوت کرد",
                fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            if (!vm.viewerHasStream) {
                Text(vm.subscriptionMessage.ifBlank { "برای پیوستن به تماشای گروهی اشتراک فعال لازم است." },
                    color = FpTheme.textSoft, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PartyGlassButton("رد", Modifier.weight(1f)) { vm.dismiss(inv.room_code, declineToo = true) }
                PartyGlassButton(if (vm.viewerHasStream) "قبول" else "خرید اشتراک", Modifier.weight(1f), tone = GlassTone.Blue) {
                    vm.dismiss(inv.room_code, declineToo = false)
                    if (vm.viewerHasStream) onPublish(inv.room_code) else onDemoteToPredecessor()
                }
            }
        }
    }
}

/** A host's banner for someone asking to join their room: approve goes to the room ([onInvite]). */
@Composable
fun PartyRequestCard(vm: PartyInvitesViewModel, onInvite: (String) -> Unit) {
    val req = vm.hostRequest ?: return
    Box(Modifier.fillMaxSize().padding(top = 72.dp, start = 12.dp, end = 12.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(FpRadius.md))
                .background(Color(0xF0141B2B)).border(1.dp, FpColor.accentGlassBorder, RoundedCornerShape(FpRadius.md))
                .padding(14.dp),
        ) {
            Text("${req.requester.display_name.ifBlank { req.requester.username }} می‌خواهد به تماشای «${req.movie.title}» بپیوندد",
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PartyGlassButton("رد", Modifier.weight(1f)) { vm.rejectHostRequest(req) }
                PartyGlassButton("پذیرفتن", Modifier.weight(1f), tone = GlassTone.Blue) { vm.approveHostRequest(req, onInvite) }
            }
        }
    }
}
