/*
 * Renders one direct-message conversation from the state held in a ChatViewModel. It shows a
 * spinner, an empty-chat placeholder or a newest-first message list, then a bottom bar chosen by
 * the conversation state string, then optional modal sheets. Everything shown is read from vm, and
 * user actions go back either as vm calls or through the callbacks passed to the constructor. The
 * caller owns two MutableState holders, menuFor and pickerOpen, which this code both reads and
 * writes. Setting one opens the message menu or the film picker, and every action in those sheets
 * clears it again.
 */
package co.lorrenor.app.feature.direct

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.DirectMessage
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.VMFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The column of [ChatScreen]: top bar, the messages area (with typing bubble
 * and jump-to-latest), the state-driven bottom bar (composer / request banner
 * / "request sent" notice), plus the two modal sheets (movie picker, message
 * menu).
 */
@Suppress("LongParameterList", "LongMethod")
internal class ChatScreenContent(
    private val factory: VMFactory,
    private val vm: ChatViewModel,
    private val username: String,
    private val onBack: () -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val listState: LazyListState,
    private val style: State<DirectStyle>,
    private val onOpenMovie: (String) -> Unit,
    private val ctx: Context,
    private val onPartyLobby: (String) -> Unit,
    private val onSubscribe: () -> Unit,
    private val menuFor: MutableState<DirectMessage?>,
    private val scope: CoroutineScope,
    private val pickerOpen: MutableState<Boolean>,
) {
    /**
     * Draws the main column first and the two sheets after it, so a sheet is emitted after the
     * screen content whenever its state holder is set.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            ChatTopBar(vm, username, onBack, onOpenProfile)

            // Weight 1f makes the messages area take all the height left over by the top bar and
            // the bottom bar.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The spinner takes precedence, so an empty list is not shown as an empty
                // conversation while loading is still true.
                if (vm.loading) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Dm.rose)
                    }
                } else if (vm.messages.isEmpty()) {
                    // The heading falls back to the raw username when the peer is null or its
                    // display name is blank.
                    EmptyConversation(vm.peer?.display_name.orEmpty().ifBlank { username })
                } else {
                    // vm.messages is treated as oldest-first; reversing it puts the newest message
                    // at index 0, which reverseLayout draws at the bottom.
                    val messages = vm.messages.asReversed()
                    LazyColumn(
                        state = listState,
                        reverseLayout = true,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Each message's id is its key, so ids must be unique in the list;
                        // duplicate keys make LazyColumn throw. A message is compared with its
                        // older neighbour at i + 1. For example, oldest-first [A day1, B day2, C
                        // day2] becomes [C, B, A]. C gets no date because B is on the same day. B
                        // gets one because A is on another day. A, the oldest loaded message,
                        // always gets one because it has no neighbour.
                        itemsIndexed(
                            messages,
                            key = { _, m -> m.id },
                        ) { i, m ->
                            val showDate = messages.getOrNull(i + 1)?.let { dayKey(it.created_at) != dayKey(m.created_at) } ?: true
                            // A message is grouped only when its older neighbour has the same
                            // sender and the same day. The oldest message, which has no neighbour,
                            // is never grouped, and a day break always ends a group.
                            val sameGroup = messages.getOrNull(i + 1)?.let { it.is_mine == m.is_mine && dayKey(it.created_at) == dayKey(m.created_at) } ?: false
                            // A swipe and the menu's Reply action both call vm.startReply with the
                            // same message.
                            SwipeToReply(onReply = { vm.startReply(m) }) {
                                ChatScreenMessageRow(
                                    grouped = sameGroup,
                                    m = m,
                                    vm = vm,
                                    menuFor = menuFor,
                                    style = style,
                                    onOpenMovie = onOpenMovie,
                                    onOpenProfile = onOpenProfile,
                                    ctx = ctx,
                                    onPartyLobby = onPartyLobby,
                                    onSubscribe = onSubscribe,
                                )
                            }
                            if (showDate) {
                                DaySeparator(dayLabel(m.created_at))
                            }
                        }
                        // This item comes after all messages, so with reverseLayout it sits at the
                        // far (oldest) end of the list while vm.loadingMore is true.
                        if (vm.loadingMore) {
                            item { TypingBubble() }
                        }
                    }
                }
                // Floats above the newest message (bottom-start = visual bottom).
                if (vm.peerTyping) {
                    // Anchored to the bottom-start of the messages Box, it overlays the list
                    // rather than taking a list slot.
                    Box(Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = 8.dp)) {
                        TypingBubble()
                    }
                }
                // The button is composed only while vm.unseenBelow is positive, and it passes that
                // count to JumpToLatest.
                if (vm.unseenBelow > 0) {
                    val jumpScale by animateFloatAsState(1f, tween(180), label = "jumpPop")
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 12.dp)
                            .graphicsLayer {
                                scaleX = jumpScale
                                scaleY = jumpScale
                                alpha = jumpScale
                            },
                    ) {
                        // The click starts the scroll in the caller's scope and calls
                        // vm.onBottomReached straight away, without waiting for the animation to
                        // finish.
                        JumpToLatest(
                            vm.unseenBelow,
                            {
                                scope.launch {
                                    // The newest message sits at index 0 of the reversed list.
                                    listState.animateScrollToItem(0)
                                }
                                vm.onBottomReached()
                            },
                        )
                    }
                }
            }

            // Only the exact strings "pending" and "sent_request" replace the composer; any other
            // value, including an unknown one, shows ChatComposer.
            when (vm.state) {
                "pending" -> RequestBanner(
                    onAccept = { vm.acceptRequest() },
                    onDecline = { vm.declineRequest(onDone = onBack) },
                    onBlock = { vm.blockPeer(onDone = onBack) },
                    onReport = { vm.reportPeer() },
                )
                "sent_request" -> {
                    // A request was sent; until it's accepted only this one
                    // message gets through.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .imePadding()
                            .navigationBarsPadding()
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0x14FF4D7B))
                            .border(1.dp, Color(0x33FF4D7B), RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // This notice has no buttons; it only shows the fixed text until vm.state
                        // changes.
                        Text("⏳", fontSize = 15.sp)
                        Text(
                            "پیامت به‌عنوان درخواست فرستاده شد؛ تا وقتی پذیرفته نشود فقط همین یک پیام می‌رسد.",
                            modifier = Modifier.weight(1f),
                            color = Color(0xD8FFFFFF),
                            fontSize = 12.5.sp,
                            lineHeight = 21.sp,
                            fontFamily = fpFontFamily,
                        )
                    }
                }
                else -> ChatComposer(vm, onAttachMovie = { pickerOpen.value = true })
            }
        }

        // The attach action in ChatComposer sets pickerOpen. Both picking a film and closing the
        // sheet reset it, so the sheet never stays open after a choice.
        if (pickerOpen.value) {
            // The tag label uses the title_fa field and falls back to title_en when title_fa is
            // blank.
            FilmPickerSheet(
                container = factory.container,
                onPick = { ref, movie ->
                    vm.addTag(ref, movie.title_fa.ifBlank { movie.title_en })
                    pickerOpen.value = false
                },
                onClose = { pickerOpen.value = false },
            )
        }

        // The menu is shown while menuFor holds a message. Every action, including Close, clears
        // menuFor after its vm call, so each menu handles one action.
        menuFor.value?.let { target ->
            MessageMenu(
                message = target,
                onClose = { menuFor.value = null },
                onReply = { vm.startReply(target); menuFor.value = null },
                onCopy = {
                    copyToClipboard(ctx, target.body.orEmpty())
                    Toast.makeText(ctx, "متن کپی شد.", Toast.LENGTH_SHORT).show()
                    menuFor.value = null
                },
                onEdit = { vm.startEdit(target); menuFor.value = null },
                onDeleteForMe = { vm.delete(target, everyone = false); menuFor.value = null },
                onDeleteForEveryone = { vm.delete(target, everyone = true); menuFor.value = null },
                onReact = { emoji -> vm.react(target, emoji); menuFor.value = null },
                onReport = { vm.report(target, "inappropriate"); menuFor.value = null },
            )
        }
    }
}
