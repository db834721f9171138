/*
 * Shows the user's in-app notifications inside a floating glass sheet, or a login prompt if there
 * is no logged-in session. When the list branch first enters composition, it loads the view
 * model's items, refreshes the unread count and runs a push sync. Items are split into unread and
 * read. Only unread items are listed until a bottom button flips a saved flag to show everything.
 * A banner appears while device push permission is missing, and its button either asks for
 * permission or opens system settings. Each row is drawn by a private card, which reports its
 * target through onOpen only when the target kind is not "none".
 */
package co.lorrenor.app.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.NotificationItem
import co.lorrenor.app.data.NotificationTarget
import co.lorrenor.app.designsystem.FloatingGlassSheet
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.feature.push.PushChannels
import co.lorrenor.app.feature.push.PushPermission
import co.lorrenor.app.feature.push.PushSync
import co.lorrenor.app.ui.NotificationsViewModel
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory

/**
 * List of in-app notifications. Loads on open and refreshes the unread badge.
 * Tapping a row with a target opens it.
 *
 * A logged-out visitor sees a login prompt instead of the list. The
 * push-permission banner is shown via [PhoneNotificationsOff].
 */
@Composable
fun NotificationsSheet(
    factory: VMFactory,
    session: SessionViewModel,
    onLogin: () -> Unit,
    onClose: () -> Unit,
    onOpen: (NotificationTarget) -> Unit = {},
) {
    FloatingGlassSheet(title = "اعلان‌ها", onClose = onClose) {
        // The login check runs on every recomposition of the sheet content, so a session change
        // while the sheet is open switches between the prompt and the list.
        if (!session.isLoggedIn()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("برای دیدن اعلان‌ها وارد شو.")
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onLogin) { Text("ورود") }
                }
            }
            // Returning from the sheet's content lambda skips everything below, so a logged-out
            // visitor never creates the view model and never triggers loading, unread refresh or
            // push sync.
            return@FloatingGlassSheet
        }
        // viewModel scopes the instance to the nearest ViewModelStoreOwner, so recompositions
        // reuse the same one. The factory is only used when no instance exists yet.
        val vm: NotificationsViewModel = viewModel(factory = factory)
        val context = LocalContext.current
        // The Unit key runs this effect once each time this branch enters composition, not on
        // recomposition. Loading, unread refresh and push sync run in that order inside one
        // coroutine.
        LaunchedEffect(Unit) {
            vm.load()
            session.refreshUnread()
            // Push token sync failures are ignored.
            runCatching { PushSync.run(context.applicationContext) }
        }
        // The permission is read synchronously so the first frame already shows or hides the
        // banner. Plain remember keeps the value only while the composable stays in composition.
        var phoneEnabled by remember { mutableStateOf(PushPermission.granted(context)) }
        LaunchedEffect(Unit) {
            // Re-check the device permission once the sheet is shown.
            phoneEnabled = PushPermission.granted(context)
        }

        // rememberSaveable keeps the expanded state across configuration changes. Nothing in this
        // file sets it back to false, so once expanded the list stays full and the button stays
        // hidden.
        var showAll by rememberSaveable { mutableStateOf(false) }
        // Both slices are rebuilt from vm.items on every recomposition and keep their original
        // order. For items [A unread, B read, C unread], unread is [A, C], read is [B], and
        // visible is [A, C] until showAll becomes true.
        val unread = vm.items.filter { !it.is_read }
        val read = vm.items.filter { it.is_read }
        val visible = if (showAll) vm.items else unread

        Column(Modifier.fillMaxSize()) {
            // Whether a prompt is still possible decides the path: PushPermission.mayAsk leads to
            // the in-context request, otherwise the user is sent to system settings.
            if (!phoneEnabled) {
                PhoneNotificationsOff(onTurnOn = {
                    if (PushPermission.mayAsk(context)) PushPermission.askInContext(context)
                    else PushChannels.openSettings(context) // never ask → system settings
                })
            }
            // weight(1f) gives the list all the height left after the banner and the bottom
            // button, which keeps that button at the bottom edge.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The empty message depends on showAll. If there are no unread items but some read
                // ones exist, the collapsed view shows the no-new-notifications text with the
                // show-all button below it.
                if (visible.isEmpty()) {
                    Text(if (showAll) "اعلانی نداری." else "اعلان جدیدی نداری",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                } else LazyColumn(Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each card is handed the whole item. onOpen receives only its target, and the
                    // card decides whether the tap is enabled at all.
                    items(visible) { n ->
                        NotifCard(n, onClick = { onOpen(n.target) })
                    }
                }
            }

            // Read-all CTA below the list, shown while read notifications are
            // hidden behind the unread slice.
            if (!showAll && read.isNotEmpty()) {
                // The full-width gradient strip sits behind the button so the list appears to fade
                // into it.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color(0x66000000)),
                            ),
                        )
                        .padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Clip comes before background and border so both follow the pill shape.
                    // Clickable comes before padding, so the padded area is part of the touch
                    // target.
                    Text(
                        "مشاهده همه اعلان‌ها",
                        color = FpTheme.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(FpTheme.surface3)
                            .border(1.dp, FpTheme.hairlineStrong, RoundedCornerShape(999.dp))
                            .clickable { showAll = true }
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}

/** Banner shown when the device has notifications disabled. */
@Composable
fun PhoneNotificationsOff(onTurnOn: () -> Unit) {
    // One shape instance is used for both clip and border, so the outline matches the clipped
    // corners.
    val r = RoundedCornerShape(FpRadius.sm)
    Row(
        Modifier.fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 8.dp)
            .clip(r)
            .background(Color(0x0FFFFFFF))
            .border(1.dp, Color(0x14FFFFFF), r)
            .padding(start = 12.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the message take the remaining width, which pushes the action pill to
        // the end of the row.
        Text("اعلان‌های گوشی خاموش است", modifier = Modifier.weight(1f), color = FpTheme.text, fontSize = 12.5.sp)
        Text(
            "روشن کردن", color = FpTheme.textOnMedia, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86))))
                .clickable(onClick = onTurnOn)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}

/**
 * Unread items get a tinted fill, a stronger border, a visible dot and a bold title. Read items
 * use neutral colours and a semibold title.
 */
@Composable
private fun NotifCard(n: NotificationItem, onClick: () -> Unit) {
    val unread = !n.is_read
    val r = RoundedCornerShape(FpRadius.sm)
    // Any kind other than the literal "none" enables the tap. For "none", the let below returns
    // the modifier unchanged, so the row has no click handling or ripple.
    val clickable = n.target.kind != "none"
    Row(
        Modifier.fillMaxWidth()
            .clip(r)
            .background(if (unread) Color(0x14FF304F) else Color(0x0AFFFFFF))
            .border(1.dp, if (unread) Color(0x33FF4D67) else Color(0x14FFFFFF), r)
            .let { if (clickable) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot keeps its 8dp size even when transparent, so titles line up across read and
        // unread rows.
        Box(
            Modifier.padding(top = 5.dp, end = 10.dp).size(8.dp)
                .clip(CircleShape)
                .background(if (unread) FpColor.brandRed else Color.Transparent),
        )
        Column(Modifier.fillMaxWidth()) {
            Text(
                n.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank body drops both the spacer and the text, so no empty gap is left under the
            // title.
            if (n.body.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    n.body,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                    lineHeight = 19.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // created_at is shown exactly as received, with no parsing or formatting. When it is
            // blank, both the spacer and the text are dropped.
            if (n.created_at.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    n.created_at,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
