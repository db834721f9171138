/*
 * Builds the direct-message chat screen and the pieces it is made of. ChatScreen ties a
 * ChatViewModel to a lazy-list state, the stored bubble style and a set of effects, then hands all
 * of it to ChatScreenContent under LocalDirectStyle. Those effects open the conversation for the
 * given room or user and stop polling when the screen goes away. They also publish the open thread
 * id to PushForeground, watch the scroll position to mark the bottom reached or load older
 * messages, and show one-shot toasts. The top bar, composer, request banner, message menu, swipe
 * wrapper and small pills either read the same view model or take callbacks. Menu target and
 * picker flag are state held in ChatScreen and shared downward.
 */
package co.lorrenor.app.feature.direct

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.DirectMessage
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.push.PushForeground
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.auth.faDigits as faNum
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * One direct-message conversation: opens the thread (or, with [roomId] 0, the conversation with
 * [otherUserId]), keeps it polled while on screen, and draws [ChatScreenContent] in the user's
 * bubble style.
 */
@Composable
fun ChatScreen(
    factory: VMFactory,
    roomId: Int,
    otherUserId: Int,
    otherUsername: String,
    onBack: () -> Unit,
    onUser: (String) -> Unit,
    onMovie: (String) -> Unit,
    onParty: (String) -> Unit,
    onSubscribe: () -> Unit,
) {
    // The view model is scoped by the surrounding ViewModel owner, so it outlives recompositions
    // and is the single source of thread, peer, draft and message state for every composable
    // below.
    val vm: ChatViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Remembered per Context and built on the application context, so the store does not hold on
    // to the screen's context across recompositions.
    val prefs = remember(ctx) { DirectPrefsStore(ctx.applicationContext) }
    // Until the store's flow emits, the default DirectStyle is used, so the first frame draws
    // default bubbles.
    val style = prefs.style.collectAsState(initial = DirectStyle())
    // The message whose long-press menu is open; null means no menu. It is handed to
    // ChatScreenContent so the list and the menu share one value.
    val menuFor = remember { mutableStateOf<DirectMessage?>(null) }
    // Whether the film picker is showing, likewise shared with ChatScreenContent.
    val pickerOpen = remember { mutableStateOf(false) }

    // Keyed on both ids, so opening a different room or user in the same composition calls open
    // again.
    LaunchedEffect(roomId, otherUserId) { vm.open(roomId, otherUserId) }
    // Runs when the effect leaves composition or restarts on changed keys.
    DisposableEffect(vm) {
        // Keyed on vm, so polling is stopped when the screen leaves composition or when a
        // different view model instance replaces this one.
        onDispose { vm.stopPolling() }
    }
    // Pushes for the thread on screen are held back while it stays open.
    val openThread = vm.threadId
    // Keyed on the thread id, so when it changes the old onDispose runs first, clearing the old
    // value, and then the new id is published.
    DisposableEffect(openThread) {
        PushForeground.openThread = openThread
        onDispose {
            // Cleared only if still this thread, so a newer thread's value survives.
            if (PushForeground.openThread == openThread) PushForeground.openThread = 0
        }
    }
    // Index 0 is the newest message, at the bottom of the reversed list.
    LaunchedEffect(listState, vm) {
        snapshotFlow { listState.firstVisibleItemIndex }.distinctUntilChanged().collect { value ->
            // Only 0 counts as reaching the bottom; any other value clears the at-bottom flag.
            if (value == 0) vm.onBottomReached() else vm.atBottom = false
        }
    }
    LaunchedEffect(listState, vm) {
        // When nothing is visible the fallback index is 0; with no messages, size − 3 is negative,
        // so 0 still satisfies the test and loadOlder is called.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.distinctUntilChanged().collect { value ->
            // With 20 messages, values of 17 or more trigger loadOlder.
            if (value >= vm.messages.size - 3) vm.loadOlder()
        }
    }
    // Keyed on the toast text, so each new message shows once; setting it to null restarts the
    // effect, and that run finds null and does nothing.
    LaunchedEffect(vm.toast) {
        vm.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.toast = null
        }
    }

    // Every composable under ChatScreenContent can read the current bubble style from
    // LocalDirectStyle, and it updates whenever the stored style emits.
    CompositionLocalProvider(LocalDirectStyle provides style.value) {
        // The call's result is invoked at once by the trailing (), and that invocation is what
        // draws the screen.
        ChatScreenContent(
            factory = factory,
            vm = vm,
            username = otherUsername,
            onBack = onBack,
            onOpenProfile = onUser,
            listState = listState,
            style = style,
            onOpenMovie = onMovie,
            ctx = ctx,
            onPartyLobby = onParty,
            onSubscribe = onSubscribe,
            menuFor = menuFor,
            scope = scope,
            pickerOpen = pickerOpen,
        )()
    }
}

/** Back, the peer's avatar and name (tap: profile) and a typing / online line. */
@Composable
internal fun ChatTopBar(vm: ChatViewModel, username: String, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    // Peer details may still be null before the thread loads, so each field below falls back to
    // the username passed in by the caller.
    val peer = vm.peer
    // Blank strings count as missing. A peer with an empty username uses the caller's username,
    // and an empty display name then falls back to that handle.
    val handle = peer?.username?.ifBlank { null } ?: username
    val name = peer?.display_name?.ifBlank { null } ?: handle
    FpTopBar(
        onBack = onBack,
        customTitle = {
            Row(
                Modifier.weight(1f).clickable(enabled = handle.isNotBlank()) { onOpenProfile(handle) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null or blank URL leaves the plain circle from Avatar.
                Avatar(peer?.avatar_url, 38)
                Column(Modifier.weight(1f)) {
                    Text(name, color = FpTheme.text, fontSize = 15.5.sp, fontWeight = FontWeight.Bold,
                        fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Precedence is typing, then online, then last seen, then the bare handle. A
                    // typing peer therefore never shows a last-seen time even when one is known.
                    val status = when {
                        vm.peerTyping -> "در حال نوشتن…"
                        peer?.is_online == true -> "آنلاین"
                        // The non-null assertion holds here because this branch is reached only
                        // when last_seen is non-blank, and that requires peer to be non-null.
                        !peer?.last_seen.isNullOrBlank() -> "آخرین بازدید " + dayLabel(peer!!.last_seen) + " " + clockFa(peer.last_seen)
                        else -> "@$handle"
                    }
                    // Only the live states, typing and online, use the highlight tint; last seen
                    // and the handle use the faint one.
                    Text(status, color = if (vm.peerTyping || peer?.is_online == true) Dm.rose else Dm.faint,
                        fontSize = 11.5.sp, fontFamily = fpFontFamily, maxLines = 1)
                }
            }
        },
    )
}

@Composable
internal fun Avatar(url: String?, size: Int) {
    // The filled circle is drawn first and stays visible as a placeholder behind the image, or on
    // its own when there is no URL.
    Box(Modifier.size(size.dp).clip(CircleShape).background(FpTheme.surface4)) {
        if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/** What an empty conversation shows. */
@Composable
internal fun EmptyConversation(name: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            "هنوز پیامی با $name رد و بدل نشده؛ اولین پیام را تو بفرست.",
            color = Dm.dim, fontSize = 13.5.sp, lineHeight = 24.sp, fontFamily = fpFontFamily,
        )
    }
}

/** Three dots in a small bubble: the peer is typing, or older messages are on their way. */
@Composable
internal fun TypingBubble() {
    Row(
        Modifier
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x14FFFFFF))
            .border(1.dp, Dm.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { contentDescription = "در حال نوشتن" },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Dot opacities step 0.45, 0.70, 0.95 for i = 0, 1, 2.
        repeat(3) { i ->
            Box(Modifier.size(6.dp).graphicsLayer { alpha = 0.45f + 0.25f * i }.clip(CircleShape).background(Dm.dim))
        }
    }
}

/** The pill that jumps to the newest message, with how many arrived below. */
@Composable
internal fun JumpToLatest(count: Int, onClick: () -> Unit) {
    // The count goes through faNum before being shown in the pill.
    Text(
        "↓ ${faNum(count)} پیام تازه",
        color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Dm.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** In place of the composer while the thread is a request to me: accept, decline, block, report. */
@Composable
internal fun RequestBanner(onAccept: () -> Unit, onDecline: () -> Unit, onBlock: () -> Unit, onReport: () -> Unit) {
    // Takes the composer's place at the bottom of the screen, so it pads for the navigation bar
    // itself.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(FpTheme.surface3)
            .border(1.dp, Dm.line, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "این یک درخواست پیام است. تا نپذیری، فرستنده نمی‌فهمد پیامش را دیده‌ای.",
            color = FpTheme.text, fontSize = 12.5.sp, lineHeight = 21.sp, fontFamily = fpFontFamily,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only accept uses the accent fill; the other three share the neutral surface.
            BannerAction("پذیرفتن", Dm.accent, Color.White, onAccept)
            BannerAction("حذف", FpTheme.surface4, FpTheme.text, onDecline)
            BannerAction("مسدود کردن", FpTheme.surface4, FpTheme.text, onBlock)
            BannerAction("گزارش", FpTheme.surface4, FpTheme.text, onReport)
        }
    }
}

@Composable
private fun BannerAction(label: String, fill: Color, ink: Color, onClick: () -> Unit) {
    Text(
        label, color = ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp),
    )
}

/**
 * The message composer: the reply / edit strip, pending film tags, the film button, the draft and
 * send. (Not `Composer`, which is the Compose runtime's.)
 */
@Composable
internal fun ChatComposer(vm: ChatViewModel, onAttachMovie: () -> Unit) {
    // imePadding lifts the composer above the keyboard, and navigationBarsPadding keeps it clear
    // of the system bar when the keyboard is closed.
    Column(
        Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Editing wins over replying: if both are set, the strip shows the message being edited.
        val target = vm.editing ?: vm.replyTo
        if (target != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(FpTheme.surface3)
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(if (vm.editing != null) "ویرایش پیام" else "پاسخ به", color = Dm.rose,
                        fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
                    // A message with a null body shows an empty preview line rather than failing.
                    Text(target.body.orEmpty(), color = Dm.dim, fontSize = 12.sp, fontFamily = fpFontFamily,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text("لغو", color = Dm.faint, fontSize = 11.5.sp, fontFamily = fpFontFamily,
                    modifier = Modifier.clickable { vm.cancelCompose() })
            }
        }
        // Each chip removes its own tag through removeTag.
        if (vm.pendingTags.isNotEmpty()) PendingTagStrip(vm.pendingTags) { vm.removeTag(it) }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FpRoundButton(label = "معرفی فیلم", onClick = onAttachMovie) { FilmTagGlyph() }
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Dm.well)
                    .border(1.dp, Dm.line, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) { DraftInput(vm) }
            // Text or at least one film tag is enough. A blank draft with one tag can be sent, but
            // nothing can be sent while a send is in flight.
            val canSend = (vm.draft.isNotBlank() || vm.pendingTags.isNotEmpty()) && !vm.sending
            // The button stays tappable and simply ignores taps while canSend is false;
            // highlighted mirrors the same flag.
            FpRoundButton(label = "ارسال", onClick = { if (canSend) vm.send() }, highlighted = canSend) {
                // While sending, a spinner replaces the send icon.
                if (vm.sending) CircularProgressIndicator(Modifier.size(16.dp), color = Dm.rose, strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp), tint = if (canSend) Dm.rose else Dm.faint)
            }
        }
    }
}

/** The sheet a long press opens: reactions, reply, copy, edit, delete for me / for everyone, report. */
@Composable
internal fun MessageMenu(
    message: DirectMessage,
    onClose: () -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onReact: (String) -> Unit,
    onReport: () -> Unit,
) {
    // Which rows appear depends on ownership and deletion. A deleted own message offers only
    // delete-for-me; a deleted message from the peer offers delete-for-me and report.
    SolidSheet(title = "پیام", onClose = onClose, heightFraction = 0.6f) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            // Reactions, reply, copy and edit appear only for messages that are not deleted.
            if (!message.deleted) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    for (emoji in listOf("\u2764\ufe0f", "😂", "😮", "😢", "👍", "🔥")) {
                        Text(emoji, fontSize = 24.sp, modifier = Modifier.clip(CircleShape).clickable { onReact(emoji) }.padding(8.dp))
                    }
                }
                MenuRow("پاسخ", onReply)
                // Copy appears only when there is non-blank text to copy.
                if (!message.body.isNullOrBlank()) MenuRow("کپی متن", onCopy)
                if (message.is_mine) MenuRow("ویرایش", onEdit)
            }
            MenuRow("حذف برای من", onDeleteForMe)
            // Delete for everyone needs both ownership and a message that is not already deleted.
            if (message.is_mine && !message.deleted) MenuRow("حذف برای همه", onDeleteForEveryone, FpTheme.danger)
            // Report appears for any message from the peer, deleted or not.
            if (!message.is_mine) MenuRow("گزارش پیام", onReport, FpTheme.danger)
        }
    }
}

@Composable
internal fun MenuRow(label: String, onClick: () -> Unit, ink: Color = FpTheme.text) {
    Text(
        label, color = ink, fontSize = 14.5.sp, fontFamily = fpFontFamily,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 13.dp),
    )
}

/** Puts [text] on the system clipboard. */
fun copyToClipboard(ctx: Context, text: String) {
    // The system service is fetched by name and cast; the cast relies on CLIPBOARD_SERVICE
    // returning a ClipboardManager.
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip is plain text with the label "message".
    clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
}

/** Drag a message sideways past a third of the clamp to reply to it; it springs back either way. */
@Composable
internal fun SwipeToReply(onReply: () -> Unit, content: @Composable () -> Unit) {
    // Remembered so the current drag offset survives recomposition while a gesture is in progress.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The reply threshold is a third of 72 dp, which is 24 dp. At a density of 3 that is 216 px
    // for the clamp and 72 px to trigger.
    val clampPx = with(LocalDensity.current) { 72.dp.toPx() }
    Box(
        Modifier
            .fillMaxWidth()
            .pointerInput(onReply) {
                // abs makes a drag past the threshold in either direction count as a reply.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(offset.value) > clampPx / 3) onReply()
                        // Animate the row back to rest after a swipe. Suspends about 220 ms; a
                        // later animateTo or snapTo on the same Animatable cancels it.
                        scope.launch { offset.animateTo(0f, tween(220)) }
                    },
                    // Animate the bubble's swipe offset back to 0.
                    onDragCancel = { scope.launch { offset.animateTo(0f, tween(220)) } },
                ) { change, dragAmount ->
                    change.consume()
                    // Each drag event launches its own short coroutine on the composition scope,
                    // which applies the new offset.
                    scope.launch {
                        // Live drag: follow the finger 1:1, clamped to ±clampPx. Clamps the running
                        // total, not the delta, so the offset stays within ±clampPx whatever the
                        // events. snapTo cancels any running animation, so a drag takes over from
                        // a swipe-back.
                        val next = (offset.value + dragAmount).coerceIn(-clampPx, clampPx)
                        offset.snapTo(next)
                    }
                }
            }
            .graphicsLayer { translationX = offset.value },
    ) { content() }
}
