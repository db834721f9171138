/*
 * Renders a Compose screen that lists the devices signed in to the account and lets the user sign
 * out one of them or all of the others. A logged-out session gets only a sign-in prompt and
 * returns before any DevicesViewModel exists. Otherwise the screen reads devices, loading flags,
 * in-flight removals and a one-shot toast message from the ViewModel, and sends user actions back
 * through load, revoke and revokeOthers. Both sign-out actions wait for a confirmation held in
 * local remembered state: pendingRemoval for a single device and confirmRevokeAll for the bulk
 * action. A shared ConfirmDialog overlay shows each confirmation above the list.
 */
package co.lorrenor.app.feature.account

import android.widget.Toast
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.DeviceItem
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.panelOf
import co.lorrenor.app.ui.DevicesViewModel
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory

/**
 * Active-sessions manager: a logged-in user sees every signed-in device and
 * can sign one out remotely, or sign out of all the others.
 *
 * Presentational over `DevicesViewModel`.
 */
@Composable
fun DevicesScreen(
    factory: VMFactory,
    session: SessionViewModel,
    onToLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // This check runs before viewModel(...), so a logged-out user never creates a DevicesViewModel
    // or triggers load(). The return below ends this call's composition after the prompt.
    if (!session.isLoggedIn()) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("برای مدیریت دستگاه‌ها وارد شو.")
                Spacer(Modifier.height(14.dp))
                Button(onClick = onToLogin) { LoginLabel() }
            }
        }
        return
    }

    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so recompositions reuse
    // the same DevicesViewModel, and the factory builds it the first time.
    val vm: DevicesViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    // Plain remember keeps these flags across recompositions but not across a configuration
    // change. A non-null pendingRemoval opens the single-device dialog, and confirmRevokeAll
    // drives both the inline confirm row and the overlay dialog.
    var confirmRevokeAll by remember { mutableStateOf(false) }
    var pendingRemoval by remember { mutableStateOf<DeviceItem?>(null) }

    // The constant Unit key runs the load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the message itself, this effect restarts whenever vm.toast changes. It shows a
    // non-null message and then clears it, and the run caused by that null value does nothing, so
    // each message is shown once.
    LaunchedEffect(vm.toast) {
        val t = vm.toast
        if (t != null) {
            Toast.makeText(ctx, t, Toast.LENGTH_LONG).show()
            vm.toast = null
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // The top bar's back action is passed straight to the caller's onBack.
            FpTopBar(title = "نشست‌های فعال", onBack = onBack)

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The intro is always the first list item, whether the list is loading, empty or
                // filled.
                item { DevicesIntro() }
                // The loading row appears only while nothing is listed yet. For example, if
                // loading is true and three devices are already held, the row stays hidden and the
                // existing list stays visible during a reload.
                if (vm.loading && vm.devices.isEmpty()) item { LoadingRow() }

                val devices = vm.devices
                // Keying by id keeps each row tied to its device when entries are removed.
                // LazyColumn requires these keys to be unique, so two devices with the same id
                // would fail here.
                items(devices, key = { it.id }) { d ->
                    // Tapping only stores this item for confirmation and does not revoke it.
                    DeviceCard(
                        item = d,
                        busy = d.id in vm.removing,
                        onRemove = { pendingRemoval = d },
                    )
                }

                // The bulk action appears only when at least one non-current device exists. A list
                // holding just this device hides the header, because there would be nothing to
                // sign out.
                if (vm.devices.count { !it.current } >= 1) {
                    item {
                        // Confirming here calls revokeOthers and clears the shared flag, which
                        // also closes the overlay dialog opened by the same flag.
                        OtherDevicesHeader(
                            confirming = confirmRevokeAll,
                            busy = vm.revokingAll,
                            onAskConfirm = { confirmRevokeAll = true },
                            onConfirmRevokeAll = { vm.revokeOthers(); confirmRevokeAll = false },
                            onCancelRevokeAll = { confirmRevokeAll = false },
                        )
                    }
                }
            }
        }

        // Signing out another device asks for confirmation first.
        pendingRemoval?.let { d ->
            ConfirmDialog(
                title = "خروج از این دستگاه؟",
                message = "دستگاه «${deviceLabel(d)}» از حساب شما خارج می‌شود و برای ادامه باید دوباره وارد شود.",
                confirmLabel = "خروج",
                onConfirm = { vm.revoke(d.id); pendingRemoval = null },
                onDismiss = { pendingRemoval = null },
            )
        }
        // This dialog is drawn after the Column inside the same Box, so it covers the list. It
        // reads the same flag as the inline header, so both confirmation controls appear together,
        // and either confirm path calls revokeOthers once and resets the flag.
        if (confirmRevokeAll) {
            ConfirmDialog(
                title = "خروج از سایر دستگاه‌ها؟",
                message = "همهٔ دستگاه‌ها به‌جز همین دستگاه از حساب شما خارج می‌شوند.",
                confirmLabel = "خروج از بقیه",
                onConfirm = { vm.revokeOthers(); confirmRevokeAll = false },
                onDismiss = { confirmRevokeAll = false },
            )
        }
    }
}

/** The sign-in button's label. */
@Composable
private fun LoginLabel() {
    // Kept as its own composable so the login button's content stays separate from the prompt
    // layout.
    Text("ورود به حساب")
}

/** What this page is for, above the list. */
@Composable
private fun DevicesIntro() {
    Text(
        "دستگاه‌هایی که با حساب تو وارد شده‌اند. اگر دستگاهی را نمی‌شناسی، از آن خارج شو.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/** Shown while the first load is running. */
@Composable
private fun LoadingRow() {
    // This row is wide enough to centre its text within the list's padding.
    Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
        Text("در حال بارگذاری…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/** Sign out of other devices; opens the confirmation, which is asked here and in the dialog. */
@Composable
private fun OtherDevicesHeader(
    confirming: Boolean,
    busy: Boolean,
    onAskConfirm: () -> Unit,
    onConfirmRevokeAll: () -> Unit,
    onCancelRevokeAll: () -> Unit,
) {
    Spacer(Modifier.height(6.dp))
    // The row ignores taps while a bulk sign-out is running or a confirmation is already open, so
    // repeated taps don't restart the flow.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(FpRadius.sm))
                .background(Color(0x14FF304F))
                .border(1.dp, Color(0x33FF304F), RoundedCornerShape(FpRadius.sm))
                .clickable(enabled = !busy && !confirming) { onAskConfirm() }
                .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            if (busy) "در حال خروج از دستگاه‌های دیگر…" else "خروج از همهٔ دستگاه‌های دیگر",
            color = FpColor.brandRed,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // Only the confirm choice is disabled while busy. The cancel choice always stays tappable, so
    // the user can close the inline prompt.
    if (confirming) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center) {
            Text(
                "بله، خارج شو",
                color = FpColor.brandRed,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(enabled = !busy, onClick = onConfirmRevokeAll).padding(8.dp),
            )
            Spacer(Modifier.width(16.dp))
            Text("نه", fontSize = 13.sp, modifier = Modifier.clickable(onClick = onCancelRevokeAll).padding(8.dp))
        }
    }
}

/** One device row. */
@Composable
private fun DeviceCard(
    item: DeviceItem,
    busy: Boolean,
    onRemove: () -> Unit,
) {
    // busy is true while this device's id is in the ViewModel's removing set, and it only disables
    // the sign-out button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(FpColor.glassFill)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Platform glyph.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (item.current) Color(0x2222C55E) else FpColor.glassFillStrong),
            contentAlignment = Alignment.Center,
        ) {
            Text(platformGlyph(item.platform), fontSize = 18.sp)
        }
        Spacer(Modifier.width(12.dp))

        // The weight gives the text column the width left over after the glyph and the button, so
        // long names are cut with an ellipsis instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = deviceLabel(item),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (item.current) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x2622C55E))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) { Text("این دستگاه", color = FpColor.onlineGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                }
            }
            val meta = buildString {
                if (item.app_version.isNotBlank()) append("نسخه ${item.app_version}")
                if (item.last_ip.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(item.last_ip)
                }
            }
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
            // take(16) keeps at most the first 16 characters of the stored timestamp, and shorter
            // values are shown whole.
            if (item.last_seen_at.isNotBlank()) {
                Text(
                    "آخرین فعالیت: " + item.last_seen_at.take(16),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                )
            }
        }

        // The current device never gets a sign-out button, so single-device removal is offered
        // only for other sessions.
        if (!item.current) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(Color(0x14FF304F))
                    .border(1.dp, Color(0x33FF304F), RoundedCornerShape(9.dp))
                    .clickable(enabled = !busy) { onRemove() }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) { Text("خروج", color = FpColor.brandRed, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/** A centred confirm dialog, reused for sign-out and sign-out-all. */
@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The scrim fills the parent Box, and a tap anywhere outside the panel dismisses the dialog,
    // with no ripple because indication is null.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(panelOf(Color(0xB305070C)))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The panel takes 84% of the available width and is centred by the enclosing Box.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.84f)
                .clip(RoundedCornerShape(FpRadius.md))
                .background(panelOf(Color(0xFF141A2A)))
                .border(1.dp, FpTheme.hairlineStrong, RoundedCornerShape(FpRadius.md))
                // swallow clicks so the scrim doesn't dismiss
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(20.dp),
        ) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(18.dp))
            // Arrangement.End follows the layout direction, so in a right-to-left layout the
            // buttons line up on the left edge.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "انصراف",
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(8.dp))
                // The dialog never closes itself on confirm. Every caller clears its own state
                // inside onConfirm after starting the action.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(FpColor.brandRed)
                        .clickable(onClick = onConfirm)
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                ) { Text(confirmLabel, color = FpTheme.textOnMedia, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** The device's display name: the stored name, else a capitalised platform,
 *  else a neutral fallback. */
private fun deviceLabel(d: DeviceItem): String =
    d.device_name.ifBlank {
        // The platform is used when the stored name is blank. For example, a blank name with
        // platform "android" gives "Android". A blank platform stays blank after replaceFirstChar,
        // so the final ifBlank falls back to the neutral label.
        d.platform
            .replaceFirstChar { it.uppercase() }
            .ifBlank { "دستگاه" }
    }

/** An emoji glyph for the device's platform. */
private fun platformGlyph(platform: String): String = when {
    // The checks run in order and ignore case, so a platform string matching several cases takes
    // the first match. Anything unmatched, including an empty string, gets the same phone glyph as
    // iOS.
    platform.contains("android", ignoreCase = true) -> "🤖"
    platform.contains("ios", ignoreCase = true) || platform.contains("iphone", ignoreCase = true) -> "📱"
    platform.contains("web", ignoreCase = true) -> "🌐"
    else -> "📱"
}
