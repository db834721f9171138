/*
 * Lists the security rows: an SMS two-factor switch bound to the view model, a row that opens the
 * password sheet, and a row that calls onDevices. Unlike the other sections, this is not a
 * LazyItemScope extension.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import co.lorrenor.app.designsystem.FpTheme

/* ── امنیت ── */

@Composable internal fun SettingsSecurityRows(
    vm: SettingsViewModel,
    passwordSheet: MutableState<Boolean>,
    onDevices: () -> Unit,
) {
    SwitchRow(GlyphKind.Shield, Color(0xFF2FD1FF), "ورود دومرحله‌ای پیامکی", "هنگام ورود، یک کد به موبایلت پیامک می‌شود", vm.twoFactor) { vm.onTwoFactor(it) }
    Divider()
    // This row only sets passwordSheet to true and never clears it.
    NavRow(GlyphKind.Key, FpTheme.warn, "تغییر رمز عبور") { passwordSheet.value = true }
    Divider()
    NavRow(GlyphKind.Lock, Color(0xFF17B890), "نشست‌های فعال") { onDevices() }
}
