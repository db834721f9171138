/*
 * Connects an OfflineFlow to one screen and draws the sheets it asks for. rememberOfflineFlow
 * builds one flow per engine and coroutine scope. Its lambdas read the caller's latest isLoggedIn
 * and onLogin through rememberUpdatedState, so changed callbacks never rebuild the flow.
 * OfflineFlowSheets reads the flow's picking, upgrade and managing fields and draws a SolidSheet
 * for each one that is non-null. It clears that field when the sheet closes or before a button
 * calls the screen's callback. PickerSheet hands the chosen variant back through flow.begin.
 */
package co.lorrenor.app.feature.offline

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.feature.push.PushPermission

/**
 * The [OfflineFlow] of one screen, on the app's engine: a guest is sent to [onLogin], messages
 * show as toasts and a started download asks for notifications in context.
 */
@Composable
fun rememberOfflineFlow(isLoggedIn: () -> Boolean, onLogin: () -> Unit): OfflineFlow {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState keeps the once-built flow calling the newest callbacks; without it, the
    // flow would keep calling the ones from its first composition.
    val loggedIn by rememberUpdatedState(isLoggedIn)
    val login by rememberUpdatedState(onLogin)
    val engine = rememberOfflineEngine()
    // Only engine and scope are keys. The context captured for toast and askNotifications is
    // therefore the one from the composition that built the flow.
    return remember(engine, scope) {
        OfflineFlow(
            engineProvider = { engine },
            scope = scope,
            isLoggedIn = { loggedIn() },
            onLogin = { login() },
            toast = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
            askNotifications = { PushPermission.askInContext(context) },
        )
    }
}

/**
 * What [flow] asks the user: the variant picker ([OfflineFlow.picking]), the upgrade sheet for a
 * download that needs a subscription ([OfflineFlow.upgrade]) and the sheet of an already-saved
 * unit ([OfflineFlow.managing]).
 */
@Composable
fun OfflineFlowSheets(
    flow: OfflineFlow,
    onOpenSub: () -> Unit,
    onOpenOffline: (String) -> Unit,
    onOpenDownloads: () -> Unit,
) {
    // The three sheets are checked separately, so if more than one field is non-null, each of
    // those sheets is drawn.
    flow.picking?.let { p -> PickerSheet(flow, p) }
    flow.upgrade?.let { message ->
        SolidSheet(title = "دانلود با اشتراک", onClose = { flow.upgrade = null }, heightFraction = 0.4f) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)) {
                // A blank upgrade message falls back to a fixed explanation.
                Text(
                    message.ifBlank { "برای دانلود و تماشای آفلاین، اشتراک لازم است." },
                    color = FpTheme.text, fontSize = 14.sp, lineHeight = 23.sp,
                )
                Spacer(Modifier.height(16.dp))
                // Clears upgrade before navigating, so the sheet is not still open when the user
                // comes back.
                SheetButton("خرید اشتراک", FpColor.brandRed) { flow.upgrade = null; onOpenSub() }
            }
        }
    }
    flow.managing?.let { id ->
        val item = flow.engine.item(id)
        SolidSheet(title = item?.title?.label ?: "دانلود", onClose = { flow.managing = null }, heightFraction = 0.4f) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)) {
                Text(
                    if (item?.done == true) "این عنوان روی گوشی ذخیره شده است." else "این عنوان در حال دانلود است.",
                    color = FpTheme.textSoft, fontSize = 13.5.sp,
                )
                Spacer(Modifier.height(14.dp))
                // The play button appears only when done is true. A null item or an unfinished one
                // leaves just the downloads-manager button.
                if (item?.done == true) {
                    SheetButton("پخش از روی گوشی", FpColor.brandRed) { flow.managing = null; onOpenOffline(id) }
                    Spacer(Modifier.height(8.dp))
                }
                SheetButton("مدیریت دانلودها", Color(0x24FFFFFF)) { flow.managing = null; onOpenDownloads() }
            }
        }
    }
}

/** One tab per version (original / dubbed) when there are two, and a row per quality. */
@Composable
private fun PickerSheet(flow: OfflineFlow, p: OfflineFlow.Picking) {
    SolidSheet(title = "کیفیت دانلود", onClose = { flow.picking = null }, heightFraction = 0.6f) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The tab row is drawn only when there are at least two tabs. With a single tab there
            // is nothing to switch.
            if (p.tabs.size > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The highlighted tab is the one whose index equals p.tab. Tapping a tab
                    // writes its index into p.tab.
                    p.tabs.forEachIndexed { i, tab ->
                        Text(
                            tab.label,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(if (p.tab == i) FpColor.brandRed else Color(0x14FFFFFF))
                                .clickable { p.tab = i }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // Each row passes the picking state and its own variant to flow.begin, which takes
            // over from here.
            p.choices.forEach { v ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x0FFFFFFF))
                        .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(14.dp))
                        .clickable { flow.begin(p, v) }.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("\u2066${v.quality_label}\u2069", color = FpTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The size is shown only when sizeBytes is positive. When sizeIsExact is
                    // false, a fixed word marking the size as approximate is put in front of
                    // sizeText's result.
                    if (v.sizeBytes > 0) Text(
                        (if (v.sizeIsExact) "" else "حدود ") + sizeText(v.sizeBytes),
                        color = FpTheme.textMuted, fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * SheetButton is a full-width rounded bar with centred text, used by both the upgrade sheet and
 * the managing sheet.
 */
@Composable
private fun SheetButton(text: String, fill: Color, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(fill)
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
