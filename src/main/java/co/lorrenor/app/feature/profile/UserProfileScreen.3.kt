package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.designsystem.FpMuted
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.SessionViewModel

@Composable
private fun ActionRow(
    dto: ProfileDto,
    model: SessionViewModel,
    vm: UserProfileViewModel,
    openChat: (Int, String) -> Unit,
    goToCompatibility: () -> Unit,
) {
    val rel = dto.relationship
    val state = rel?.following_status
    val label = when {
        state == "accepted" -> "دنبال می‌کنی"
        state == "pending" -> "درخواست ارسال شد"
        // Reached only when the status is neither accepted nor pending, so a follow-back label
        // never hides an existing follow.
        rel?.follows_me == true -> "دنبال کردن متقابل"
        else -> "دنبال کردن"
    }
    // True when there is no relationship or the status is neither "accepted" nor "pending"; it
    // sets both the button style and which action a tap takes.
    val filled = state != "accepted" && state != "pending"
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
            // Order matters: "accepted" is checked first, so `filled` is false here only for
            // "pending", and the last branch unfollows to withdraw a pending request.
            when {
                // Every branch passes `vm.acceptPending()` as its completion callback.
                state == "accepted" -> vm.unfollow(model.accessToken) { vm.acceptPending() }
                filled -> vm.follow(model.accessToken) { vm.acceptPending() }
                else -> vm.unfollow(model.accessToken) { vm.acceptPending() }
            }
        }
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Message.
            PrimaryAction("پیام", false, Modifier.weight(1f)) {
                // The conversation id and name from the callback go straight to `openChat`.
                vm.startConversation(model.accessToken) { id, name ->
                    openChat(id, name)
                }
            }
            // Overflow menu: film picks and reactions.
            androidx.compose.foundation.layout.Box {
                // Remembered across recompositions; each menu item closes it before acting.
                val open = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
                CircleButton({ open.value = true }) {
                    androidx.compose.material3.Icon(
                        Icons.Filled.MoreHoriz,
                        "پیشنهاد بیشتر",
                        tint = FpMuted,
                        modifier = Modifier.size(18.dp),
                    )
                }
                androidx.compose.material3.DropdownMenu(open.value, { open.value = false }) {
                    // The "together" pick is offered only once the follow is accepted.
                    if (state == "accepted") {
                        androidx.compose.material3.DropdownMenuItem(
                            text = { Text("فیلمی برای او انتخاب کنید") },
                            onClick = { open.value = false; vm.openFilmPicker("together") },
                        )
                    }
                    androidx.compose.material3.DropdownMenuItem(
                        text = { Text("فیلم پیشنهاد دهید") },
                        onClick = { open.value = false; vm.openFilmPicker("suggest") },
                    )
                    // Send a reaction, unless the account disallows reactions.
                    if (rel == null || rel.allow_reactions) {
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
        Spacer(Modifier.height(9.dp))
        Text(
            "تو را دنبال می‌کند",
            Modifier.padding(horizontal = 18.dp),
            color = Color(0x8AFFFFFF), fontSize = 11.5.sp, fontFamily = fpFontFamily,
        )
    }
    // An empty list is treated like null, so no followed-by line appears.
    rel?.followed_by?.takeIf { it.isNotEmpty() }?.let { names ->
        Spacer(Modifier.height(6.dp))
        Text(
            "توسط ${names.joinToString("، ")} دنبال می‌شود",
            Modifier.padding(horizontal = 18.dp),
            color = Color(0x7AFFFFFF), fontSize = 11.sp, fontFamily = fpFontFamily,
        )
    }
}
