package co.lorrenor.app.feature.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.data.Relationship
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.push.PushPermission
import co.lorrenor.app.ui.SessionViewModel

private fun followClickAction(
    model: SessionViewModel,
    relationship: Relationship?,
    context: Context,
    model1: UserProfileViewModel,
    onLogin: () -> Unit,
) {
    if (model.isLoggedIn()) {
        // The notification prompt comes only before a follow, when status is "none" or no
        // relationship is loaded yet. Unfollowing never prompts, and toggleFollow runs either way.
        if (relationship?.following_status == "none" || relationship == null) PushPermission.askInContext(context)
        model1.toggleFollow()
    } else onLogin()
}

private fun messageClickAction(
    model: SessionViewModel,
    onMessage: (String, String) -> Unit,
    dto: ProfileDto,
    onLogin: () -> Unit,
) {
    // Messaging needs a signed-in session. Otherwise the login flow runs instead.
    if (model.isLoggedIn()) onMessage(dto.id, dto.username) else onLogin()
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sets the flag only for a signed-in session. Otherwise onLogin runs and the flag stays as it was,
 * so the caller must request again after login.
 */
private fun requestAfterLogin(model: SessionViewModel, onLogin: () -> Unit, state: MutableState<Boolean>) {
    if (model.isLoggedIn()) writeBooleanState(state, true) else onLogin()
}

@Composable
private fun PrimaryAction(label: String, filled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(13.dp)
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
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title takes the leftover width and ellipsizes, so the count on the right always
        // stays visible.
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
        Text(faCount(count), color = Color(0x8AFFFFFF), fontSize = 12.sp, fontFamily = fpFontFamily)
    }
}

data class UserProfileUi(
    val profile: ProfileDto,
    val activeTab: String = "posts",
    val relationship: Relationship? = null,
    val followBusy: Boolean = false,
    val error: String = "",
    val posts: List<UserPost> = emptyList(),
    val likes: List<UserPost> = emptyList(),
    val followers: List<ProfileDto> = emptyList(),
    val following: List<ProfileDto> = emptyList(),
    val moments: List<MomentDto> = emptyList(),
    val momentIndex: Int = -1,
    val momentLiked: Map<String, Boolean> = emptyMap(),
    val momentLikes: Map<String, Int> = emptyMap(),
)

data class UserPost(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
)
