/*
 * Builds the privacy group of the settings list: three switches bound to SettingsViewModel and two
 * rows that navigate away, with a divider between each pair of rows. Each switch change goes
 * straight to the view model's matching on-handler. The navigation rows only invoke the callbacks
 * passed in.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import co.lorrenor.app.designsystem.FpTheme

/* ── حریم خصوصی و پیام‌ها ── */

@Composable internal fun LazyItemScope.SettingsPrivacySection(
    vm: SettingsViewModel,
    onDirectSettings: () -> Unit,
    onNotifications: () -> Unit,
    notificationsOn: Boolean,
) {
    GroupLabel("حریم خصوصی")
    Group {
        // The switch shows on only when vm.visibility equals "private", so any other value shows
        // it off. Toggling writes back only "private" or "public".
        SwitchRow(
            GlyphKind.Lock, FpTheme.accent, "حساب خصوصی",
            "فقط دنبال‌کننده‌ها پروفایلت را می‌بینند",
            vm.visibility == "private",
        ) { vm.onVisibility(if (it) "private" else "public") }
        Divider()
        // This switch and the reactions switch below mirror booleans on the view model and pass
        // the new value straight through.
        SwitchRow(GlyphKind.People, Color(0xFFFF6296), "نمایش دنبال‌کننده‌ها و دنبال‌شونده‌ها", enabled = vm.showFollowLists) { vm.onShowFollowLists(it) }
        Divider()
        SwitchRow(GlyphKind.Heart, Color(0xFFFF4D67), "دریافت واکنش‌ها و استیکرها", enabled = vm.allowReactions) { vm.onAllowReactions(it) }
        Divider()
        NavRow(GlyphKind.Chat, Color(0xFF17B890), "تنظیمات گفتگو") { onDirectSettings() }
        Divider()
        // The subtitle comes from the caller's notificationsOn rather than the view model, so it
        // changes only when the caller passes a new value.
        NavRow(GlyphKind.Bell, Color(0xFF8E7CFF), "اعلان‌ها", if (notificationsOn) "روشن" else "خاموش") { onNotifications() }
    }
}
