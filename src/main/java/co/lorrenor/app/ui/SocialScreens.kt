/*
 * Renders a user profile screen in Compose. It shows the signed-in user's own profile when
 * username is null, or another user's profile by name. ProfileScreen gets a ProfileViewModel from
 * the given factory, starts a load keyed on the username and login state, and switches on vm.state
 * to show a loading box, an error with retry, a guest prompt or ProfileContent. ProfileContent
 * lays out the cover, avatar, names, counts and bio, then picks its buttons from is_self,
 * relationship and whichever optional callbacks were passed. Stat draws one number above its
 * label.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.LocalBarInsets

import coil.compose.AsyncImage

@Composable
fun ProfileScreen(
    factory: VMFactory, session: SessionViewModel,
    username: String?,   // null → پروفایل خودم (شاخهٔ «من»)
    onMessage: ((Int, String) -> Unit)? = null,   // شروع گفت‌وگو با این کاربر
    onLogin: () -> Unit, onLogout: () -> Unit, onUser: (String) -> Unit,
    onBack: (() -> Unit)? = null,   // دکمهٔ بازگشت
    onMenu: (() -> Unit)? = null,   // دکمهٔ منو
    onEditProfile: (() -> Unit)? = null, // ویرایش پروفایل خودم
    onSettings: (() -> Unit)? = null,    // صفحهٔ تنظیمات
) {
    // viewModel() returns the same instance to later recompositions under the same owner, so the
    // loaded state is not refetched on every redraw.
    val vm = viewModel<ProfileViewModel>(factory = factory)
    val loggedIn = session.isLoggedIn()
    // The effect restarts whenever username or loggedIn differs from the previous composition, so
    // viewing another user or a change in login state triggers a fresh load.
    LaunchedEffect(username, loggedIn) {
        if (username == null) vm.loadMe() else vm.loadUser(username)
    }
    // Top and bottom padding come from LocalBarInsets so the content sits clear of the bars drawn
    // around it.
    val safe = LocalBarInsets.current
    Column(Modifier.fillMaxSize().padding(top = safe.topBar, bottom = safe.bottomBar)) {
        // The header row is added only if back or menu is supplied. A missing button is replaced
        // by a 48dp spacer, so the remaining one stays on its own side under SpaceBetween.
        if (onBack != null || onMenu != null) {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = "بازگشت") }
                else Spacer(Modifier.size(48.dp))
                if (onMenu != null) IconButton(onClick = onMenu) { Icon(Icons.Rounded.Menu, contentDescription = "منو") }
                else Spacer(Modifier.size(48.dp))
            }
        }
        // weight(1f) gives the state area all the height left under the header row. This also
        // bounds the scrolling column inside ProfileContent.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        when (val st = vm.state) {
            is ProfileUiState.Loading -> LoadingBox()
            is ProfileUiState.Error -> ErrorRetry(st.message) {
                // Retry makes the same choice as the effect: loadMe for a null username, otherwise
                // loadUser.
                if (username == null) vm.loadMe() else vm.loadUser(username)
            }
            is ProfileUiState.Guest -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("برای دیدن پروفایل و امکانات اجتماعی وارد شو.", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(16.dp)); Button(onClick = onLogin) { Text("ورود / ثبت‌نام") }
                }
            }
            is ProfileUiState.Ready -> ProfileContent(st.profile, session, vm, onMessage, onLogin, onLogout, onEditProfile, onSettings)
        }
        }
    }
}

@Composable
private fun ProfileContent(
    p: ProfileDto, session: SessionViewModel, vm: ProfileViewModel,
    onMessage: ((Int, String) -> Unit)?,
    onLogin: () -> Unit, onLogout: () -> Unit,
    onEditProfile: (() -> Unit)? = null, onSettings: (() -> Unit)? = null,
) {
    // isNotBlank means a cover URL of only spaces counts as no cover and takes the plain-avatar
    // branch.
    val hasCover = p.cover_url.isNotBlank()
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        if (hasCover) {
            // کاور بالا + عکس روی آن، با لبه‌ای به رنگ background
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) {
                    AsyncImage(model = p.cover_url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    // The gradient lightly darkens the top of the cover, is fully transparent by
                    // 70% of its height, and ends in the background colour so the cover fades into
                    // the page.
                    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                        0f to Color(0x22000000), 0.7f to Color.Transparent,
                        1f to MaterialTheme.colorScheme.background)))
                }
                // A top padding of 112dp places the 96dp avatar from 112 to 208dp. It overlaps the
                // bottom 48dp of the 160dp cover and hangs 48dp below it.
                Box(Modifier.padding(top = 112.dp), contentAlignment = Alignment.BottomEnd) {
                    AvatarImage(p.avatar_url, null, Modifier.size(96.dp).clip(CircleShape).border(4.dp, MaterialTheme.colorScheme.background, CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
                    // The dot appears only when presence is both visible and online. BottomEnd
                    // alignment puts it on the avatar's lower corner.
                    if (p.online.visible && p.online.is_online) {
                        Box(Modifier.size(16.dp).clip(CircleShape).border(3.dp, MaterialTheme.colorScheme.background, CircleShape).background(FpTheme.success))
                    }
                }
            }
        } else {
            // بدون کاور، عکس ساده
            Spacer(Modifier.height(20.dp))
            Box(contentAlignment = Alignment.BottomEnd) {
                AvatarImage(p.avatar_url, null, Modifier.size(96.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
                if (p.online.visible && p.online.is_online) {
                    Box(Modifier.size(16.dp).clip(CircleShape).background(FpTheme.success))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // A blank display_name falls back to the raw username.
        Text(p.display_name.ifBlank { p.username }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(p.username.atName(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            Stat(p.counts.followers, "دنبال‌کننده")
            Stat(p.counts.following, "دنبال‌شده")
        }
        if (p.bio.isNotBlank()) { Spacer(Modifier.height(12.dp)); Text(p.bio, Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.bodyMedium) }
        // پروفایل خودم: دکمهٔ ویرایش پروفایل + تنظیمات
        if (p.is_self && (onEditProfile != null || onSettings != null)) {
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (onEditProfile != null) OutlinedButton(onClick = onEditProfile) { Text("ویرایش پروفایل") }
                if (onSettings != null) OutlinedButton(onClick = onSettings) { Text("تنظیمات") }
            }
        }
        Spacer(Modifier.height(16.dp))
        // One's own profile gets logout. Another user's profile gets follow and message only when
        // relationship is non-null, so a null relationship shows neither button.
        if (p.is_self) {
            OutlinedButton(onClick = onLogout) { Text("خروج") }
        } else if (p.relationship != null) {
            // Only "accepted" and "pending" get their own labels. Any other status, including
            // unexpected strings, shows the follow label.
            val label = when (p.relationship.following_status) {
                "accepted" -> "دنبال می‌کنید"; "pending" -> "درخواست ارسال شد"; else -> "دنبال کردن"
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Login is checked when the button is tapped, not when it is drawn. Guests tapping
                // follow or message are sent to onLogin instead.
                Button(onClick = { if (session.isLoggedIn()) vm.toggleFollow(p.id) else onLogin() }) { Text(label) }
                if (onMessage != null) OutlinedButton(onClick = {
                    if (session.isLoggedIn()) onMessage(p.id, p.username) else onLogin()
                }) { Text("پیام") }
            }
        }
        // When can_view is false, a private-account notice is added at the end. The header and
        // buttons above still render unchanged.
        if (!p.can_view) {
            Spacer(Modifier.height(16.dp))
            Text("این حساب خصوصی است.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The count is printed with plain toString, so 1200 shows as 1200 with no grouping or
 * abbreviation.
 */
@Composable private fun Stat(count: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
    }
}
