/*
 * Builds the settings screen as one lazy list of grouped cards around SettingsViewModel: privacy,
 * blocked users, security and shortcuts to other screens. Data loads once when the screen enters,
 * and one-off messages from the view model arrive through its toast field, which the screen shows
 * and then clears. The two-factor code card and the password card are extra list items, present
 * only while the view model awaits a code or the local password flag is set. The label, card,
 * divider, switch-row and nav-row pieces are internal and are also used by
 * NotificationSettingsScreen.
 */
package co.lorrenor.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.push.PushPermission

/**
 * صفحهٔ تنظیمات: حریم خصوصی، کاربران مسدود، امنیت (ورود دومرحله‌ای پیامکی، رمز عبور،
 * نشست‌ها) و میان‌برهای گفتگو، اعلان‌ها، دانلودها و پشتیبانی.
 */
@Composable
fun SettingsScreen(
    factory: VMFactory,
    model: SessionViewModel,
    onBack: () -> Unit,
    onDirect: () -> Unit,
    onSupport: () -> Unit,
    onDevices: () -> Unit,
    onDownloads: () -> Unit,
    onNotifications: () -> Unit,
) {
    // Taken from the factory and scoped to the nearest ViewModelStoreOwner, so its state outlives
    // recompositions of this screen.
    val vm: SettingsViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    val passwordSheet = remember { mutableStateOf(false) }
    // Both loads start once when the screen enters composition; blockedLoading drives the
    // placeholder text below until the list arrives.
    LaunchedEffect(Unit) { vm.load(); vm.loadBlocked() }
    // Keyed on the toast value, so each new message restarts the effect; setting it back to null
    // right after showing lets the same text show again if it is set a second time.
    LaunchedEffect(vm.toast) { vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.toast = null } }
    // Read once and remembered, so a permission granted while this screen stays composed does not
    // reach the privacy section until the screen is composed afresh.
    val notificationsOn = remember { PushPermission.granted(ctx) }

    LazyColumn(Modifier.fillMaxSize()) {
        item { SettingsTopBar(onBack) }
        item { SettingsPrivacySection(vm, onDirectSettings = onDirect, onNotifications = onNotifications, notificationsOn = notificationsOn) }
        item {
            GroupLabel("کاربران مسدود")
            Group {
                // An empty list shows one text, telling loading apart from truly empty by
                // blockedLoading; once any user is listed the placeholder goes away.
                if (vm.blocked.isEmpty()) {
                    Text(
                        if (vm.blockedLoading) "در حال بارگذاری…" else "کسی را مسدود نکرده‌ای.",
                        color = FpTheme.textMuted, fontSize = 13.sp, fontFamily = fpFontFamily,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                vm.blocked.forEachIndexed { i, u ->
                    if (i > 0) Divider()
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A blank display name falls back to the username, so such a row shows
                            // the username on both lines, the second with its @ prefix.
                            Text(u.display_name.ifBlank { u.username }, color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily)
                            Text(atName(u.username), color = FpTheme.textMuted, fontSize = 12.sp, fontFamily = fpFontFamily)
                        }
                        // Unblocking is left to the view model; the row disappears only once
                        // vm.blocked changes.
                        TextButton(onClick = { vm.unblock(u) }) { Text("لغو مسدودی", fontFamily = fpFontFamily) }
                    }
                }
            }
        }
        item {
            GroupLabel("امنیت")
            Group { SettingsSecurityRows(vm, passwordSheet, onDevices) }
        }
        // The code card sits right under security because it is inserted only while
        // twoFaAwaitingCode is true; its cancel button just sets that flag back to false.
        if (vm.twoFaAwaitingCode) item { TwoFactorCodeCard(vm) }
        // The password card closes through the lambda passed in, which clears the same flag the
        // security rows set.
        if (passwordSheet.value) item { PasswordCard(vm) { passwordSheet.value = false } }
        item {
            GroupLabel("بیشتر")
            Group {
                NavRow(GlyphKind.Download, Color(0xFF2FD1FF), "دانلودها") { onDownloads() }
                Divider()
                NavRow(GlyphKind.Chat, FpTheme.accent, "پشتیبانی") { onSupport() }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** تأیید کد پیامک‌شده برای روشن کردن ورود دومرحله‌ای. */
@Composable
private fun TwoFactorCodeCard(vm: SettingsViewModel) {
    // The typed code is local to the card and is lost when the card leaves composition, so
    // reopening it starts empty.
    val code = remember { mutableStateOf("") }
    Group {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("کد پیامک‌شده به ${vm.twoFaPhoneMask} را وارد کن", color = FpTheme.text, fontSize = 13.sp, fontFamily = fpFontFamily)
            OutlinedTextField(
                code.value, { code.value = it }, Modifier.fillMaxWidth(),
                label = { Text("کد تأیید") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The completion callback passed here is empty, so nothing on this card reacts to
                // success itself; the button stays disabled while twoFaSaving is true.
                Button(onClick = { vm.confirmTwoFactor(code.value) {} }, enabled = !vm.twoFaSaving) { Text("تأیید", fontFamily = fpFontFamily) }
                TextButton(onClick = { vm.twoFaAwaitingCode = false }) { Text("انصراف", fontFamily = fpFontFamily) }
            }
        }
    }
}

/** تغییر رمز عبور: رمز فعلی، رمز جدید و تکرارش. */
@Composable
private fun PasswordCard(vm: SettingsViewModel, onClose: () -> Unit) {
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    GroupLabel("تغییر رمز عبور")
    Group {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The three fields share one layout; each pair ties a label to its state, so a new
            // field needs both a state above and a pair here.
            for ((label, state) in listOf("رمز فعلی" to current, "رمز جدید" to new, "تکرار رمز جدید" to confirm)) {
                OutlinedTextField(
                    state.value, { state.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(label) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All three values go to the view model as typed, with no check here that the new
                // and repeated passwords match; onClose is handed over so the card closes only
                // when the view model calls it.
                Button(onClick = { vm.changePassword(current.value, new.value, confirm.value, onClose) }, enabled = !vm.passwordSaving) {
                    Text("ذخیرهٔ رمز", fontFamily = fpFontFamily)
                }
                // Cancel closes without clearing the fields, yet they still start empty next time
                // since their state lives in this card's composition.
                TextButton(onClick = onClose) { Text("انصراف", fontFamily = fpFontFamily) }
            }
        }
    }
}

/* ── ردیف‌ها ── */

/** عنوان کوچک بالای هر گروه. */
@Composable
internal fun GroupLabel(text: String) {
    Text(
        text, color = FpTheme.textMuted, fontSize = 12.sp, fontFamily = fpFontFamily,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 18.dp, bottom = 6.dp),
    )
}

/** کارت شیشه‌ای که ردیف‌های یک گروه را در بر می‌گیرد. */
@Composable
internal fun Group(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before background and border so the surface colour and the outline both
    // follow the same 18dp rounded corners.
    val shape = RoundedCornerShape(18.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(shape)
            .background(FpTheme.surface3).border(1.dp, FpTheme.hairline, shape),
        content = content,
    )
}

/** خط جداکنندهٔ باریک میان ردیف‌ها. */
@Composable
internal fun Divider() {
    // Starts 60dp in: 16dp row padding plus the 32dp glyph plus 12dp text padding is 60dp, so the
    // line begins under the rows' text.
    Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(FpTheme.hairlineFaint))
}

/** ردیف با کلید روشن/خاموش؛ [enabled] وضعیت کلید است. */
@Composable
internal fun SwitchRow(
    kind: GlyphKind,
    tint: Color,
    title: String,
    subtitle: String? = null,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // A tap anywhere on the row sends the inverse of enabled; enabled comes only from the caller,
    // so neither the row nor the switch moves until the caller stores the new value.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!enabled) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowGlyph(kind, tint)
        RowTexts(title, subtitle, Modifier.weight(1f))
        Switch(checked = enabled, onCheckedChange = onChange)
    }
}

/** ردیفی که با لمس به صفحه یا برگه‌ای دیگر می‌رود. */
@Composable
internal fun NavRow(
    kind: GlyphKind,
    tint: Color,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // The whole row is the tap target; the trailing ‹ marks it as leading somewhere else.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowGlyph(kind, tint)
        RowTexts(title, subtitle, Modifier.weight(1f))
        Text("‹", color = FpTheme.textFaint, fontSize = 18.sp)
    }
}

/**
 * Title over an optional subtitle; the weight passed in makes it fill the space between the glyph
 * and the trailing control.
 */
@Composable
private fun RowTexts(title: String, subtitle: String?, modifier: Modifier) {
    Column(modifier.padding(horizontal = 12.dp)) {
        Text(title, color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily)
        if (subtitle != null) Text(subtitle, color = FpTheme.textMuted, fontSize = 12.sp, fontFamily = fpFontFamily)
    }
}

/** نشانهٔ رنگی کنار هر ردیف. */
@Composable
private fun RowGlyph(kind: GlyphKind, tint: Color) {
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // The when has no else branch and is used as a value, so every GlyphKind needs a mark
        // here; a new kind without one stops this from compiling.
        val mark = when (kind) {
            GlyphKind.Lock -> "🔒"; GlyphKind.Online -> "●"; GlyphKind.People -> "👥"; GlyphKind.Heart -> "♥"
            GlyphKind.Chat -> "💬"; GlyphKind.Key -> "🔑"; GlyphKind.Block -> "⊘"; GlyphKind.Theme -> "◐"
            GlyphKind.Shield -> "🛡"; GlyphKind.Download -> "⬇"; GlyphKind.Bell -> "🔔"; GlyphKind.Moon -> "☾"
            GlyphKind.Battery -> "▮"; GlyphKind.Play -> "▶"; GlyphKind.Card -> "▭"; GlyphKind.Clock -> "◷"
        }
        Text(mark, color = tint, fontSize = 15.sp)
    }
}
