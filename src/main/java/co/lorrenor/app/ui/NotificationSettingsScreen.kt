/*
 * Renders the notification settings as one lazy list: a channel group that asks the system for
 * each push channel's state and links out to its settings, then a quiet-hours group kept in
 * PushStore. The quiet-hour values are copied from the store into remembered Compose state once,
 * on first composition. The hour steppers change that state and write each new hour straight back
 * to the store, so the screen never reloads from it. The hour editor card is present only while
 * both the editor flag and quiet mode are on.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.push.PushChannels
import co.lorrenor.app.feature.push.PushPermission
import co.lorrenor.app.feature.push.PushPoster
import co.lorrenor.app.feature.push.PushStore

/**
 * تنظیمات اعلان‌ها: وضعیت هر کانال (روشن، بی‌صدا، خاموش) با پیوند به تنظیمات سیستم،
 * و ساعت سکوت که در [PushStore] می‌ماند.
 */
@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Created once and kept across recompositions; the three states below copy its fields only at
    // first composition, so a store changed elsewhere while this screen is up is not shown here.
    val store = remember { PushStore(ctx) }
    val quietOn = remember { mutableStateOf(store.quietEnabled) }
    val quietStart = remember { mutableIntStateOf(store.quietStart) }
    val quietEnd = remember { mutableIntStateOf(store.quietEnd) }
    // Whether the hour editor card is open; QuietHoursRows gets it, and the Done button in the
    // card sets it back to false.
    val hours = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition, after the first frame has composed rather than
    // before it.
    LaunchedEffect(Unit) { PushChannels.ensure(ctx) }

    LazyColumn(Modifier.fillMaxSize()) {
        item { NotificationSettingsTopBar(onBack) }
        item {
            GroupLabel("کانال‌ها")
            Group {
                // The permission is checked whenever this item composes; without it a warning row
                // that opens the system settings comes first, followed by a divider.
                if (!PushPermission.granted(ctx)) {
                    NavRow(GlyphKind.Bell, FpTheme.warn, "اعلان‌های برنامه خاموش است", "برای روشن کردن، تنظیمات سیستم را باز کن") {
                        PushChannels.openSettings(ctx)
                    }
                    Divider()
                }
                // A divider goes before every row but the first, so n channels give n−1 dividers.
                PushChannels.ALL.forEachIndexed { i, spec ->
                    if (i > 0) Divider()
                    val state = PushChannels.state(ctx, spec.id)
                    // Each of the three channel states maps to one label; rows for Off channels
                    // are drawn in the muted colour.
                    val label = when (state) {
                        PushChannels.State.On -> "روشن"
                        PushChannels.State.Silent -> "بی‌صدا"
                        PushChannels.State.Off -> "خاموش"
                    }
                    NavRow(GlyphKind.Bell, if (state == PushChannels.State.Off) FpTheme.textMuted else Color(0xFF8E7CFF), spec.name, label) {
                        PushChannels.openSettings(ctx, spec.id)
                    }
                }
            }
        }
        item {
            GroupLabel("ساعت سکوت")
            // QuietHoursRows receives the same state objects the editor card uses, so whatever it
            // changes shows in the card at once.
            Group { QuietHoursRows(store, quietOn, quietStart, quietEnd, hours) }
        }
        // Both flags must be true for the item to exist, so turning either one off removes the
        // card.
        if (hours.value && quietOn.value) item {
            Group {
                // Start and end are saved on their own and never compared, so a span that crosses
                // midnight, such as 22 to 6, can be set.
                HourStepper("از ساعت", quietStart) { store.quietStart = it }
                Divider()
                HourStepper("تا ساعت", quietEnd) { store.quietEnd = it }
                // Done only closes the editor; each step was already saved when it was tapped.
                TextButton(onClick = { hours.value = false }, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text("تمام", fontFamily = fpFontFamily)
                }
            }
        }
        item { Spacer(Modifier.height(32.dp)) }
    }
}

/** یک ساعت ۰ تا ۲۳ با دکمه‌های کم و زیاد؛ هر تغییر بی‌درنگ ذخیره می‌شود. */
@Composable
private fun HourStepper(label: String, hour: MutableIntState, save: (Int) -> Unit) {
    // Wraps every step into 0..23: from 0, minus one gives (−1+24)%24 = 23, and from 23, plus one
    // gives 47%24 = 23 → no, 24+24=48, 48%24 = 0. The +24 keeps the dividend non-negative for the
    // minus step, since Kotlin's % keeps the dividend's sign.
    fun set(h: Int) { val v = (h + 24) % 24; hour.intValue = v; save(v) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily, modifier = Modifier.weight(1f))
        TextButton(onClick = { set(hour.intValue - 1) }) { Text("−") }
        Text(PushPoster.faNum(hour.intValue), color = FpTheme.text, fontSize = 15.sp, fontFamily = fpFontFamily)
        TextButton(onClick = { set(hour.intValue + 1) }) { Text("+") }
    }
}
