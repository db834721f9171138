/*
 * Shows a modal Compose dialog about a session conflict with another device and offers two
 * actions. The caller passes a device label, a displaced flag and two callbacks. The flag switches
 * the title, the body and the secondary button's label together, so the wording stays consistent.
 * The dialog keeps no state and never closes itself, so the caller has to stop composing it once a
 * callback has run. The content stacks from top to bottom: a warning badge, a title, an
 * explanation, an optional device pill, and then the primary and secondary buttons.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.detail.springPress

/** Non-dismissable dialog shown when the account is open on another device; [displaced] picks the wording. */
@Composable
fun SessionConflictDialog(
    otherDevice: String,
    displaced: Boolean,
    onKeepThis: () -> Unit,
    onSecondary: () -> Unit
) {
    // The dismiss handler is empty and both back-press and outside-tap dismissal are turned off.
    // The only way out is a button callback followed by the caller removing the dialog from
    // composition.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        // Clipping comes before background and border, so both follow the 26dp rounded card. The
        // 0xF2 alpha leaves the dark fill almost opaque.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Color(0xF20B1020))
                .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(26.dp))
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Clipping to CircleShape first keeps the vertical gradient inside the 58dp circle,
            // and the border traces the same shape.
            Box(
                Modifier.size(58.dp).clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(0x38FD7417), Color(0x1AFC1F52))))
                    .border(1.dp, Color(0x57FD7417), CircleShape),
                contentAlignment = Alignment.Center
            ) { Text("!", color = Color(0xFFFFC178), fontSize = 26.sp, fontWeight = FontWeight.Black) }

            Spacer(Modifier.height(14.dp))
            // The displaced flag picks between two fixed title strings, and the body and the
            // secondary label below switch with it.
            Text(
                if (displaced) "حساب روی دستگاه دیگری باز شد" else "یک نشست فعال دیگر دارید",
                fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (displaced)
                    "برای ادامه روی همین دستگاه، نشست دیگر را ببند. حسابت باز می‌گردد و اعلان برای آن دستگاه نمایش داده می‌شود."
                else
                    "حساب شما همین حالا روی دستگاه دیگری باز است. برای ادامه، یکی از دو گزینه‌ی زیر را انتخاب کنید.",
                fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp, textAlign = TextAlign.Center
            )
            // The pill appears only when otherDevice has a non-whitespace character. An empty
            // string or a value such as "  " drops both the pill and its 12dp spacer, so no stray
            // gap is left.
            if (otherDevice.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                // A 999dp corner radius is larger than half the pill's height, so the ends are
                // fully round whatever the device name's length.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0x14FFFFFF))
                        .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(999.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text("📱", fontSize = 12.sp)
                    Text(otherDevice, color = Color(0xFFFFD3A6), fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
                }
            }
            Spacer(Modifier.height(18.dp))
            // springPress comes after clip and background and before the 14dp padding, so it wraps
            // the whole full-width gradient button.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFFDAB01), Color(0xFFFD7417), Color(0xFFFA363C), Color(0xFFFC1F52))))
                    .springPress(onClick = onKeepThis)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) { Text("خاتمه نشست دیگر", color = Color(0xFF22100A), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(10.dp))
            // Both wordings call the same onSecondary, so the caller must act on it according to
            // the displaced value it passed in.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0x17FFFFFF))
                    .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(16.dp))
                    .springPress(onClick = onSecondary)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) { Text(if (displaced) "خروج از حساب" else "تغییر رمز عبور", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
