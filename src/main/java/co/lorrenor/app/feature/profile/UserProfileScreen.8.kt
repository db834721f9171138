package co.lorrenor.app.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily

// Overflow sheet for another user's profile: block/unblock and report.
@Composable
private fun MoreSheet(blocked: Boolean, onDismiss: () -> Unit, onBlock: () -> Unit, onReport: () -> Unit) {
    SolidSheet("این کاربر", onDismiss, 0.36f) {
        Column(Modifier.fillMaxWidth()) {
            // The same row toggles: onBlock fires in both states, and only blocking is shown in
            // the danger color, since unblocking is not destructive.
            SheetRow(if (blocked) "رفع مسدودی" else "مسدود کردن", onBlock, danger = !blocked)
            SheetRow("گزارش کاربر", onReport, danger = true)
        }
    }
}

@Composable
private fun SheetRow(text: String, onClick: () -> Unit, danger: Boolean = false) {
    // Clickable comes before padding, so the padded area is also tappable across the full width.
    Text(text, color = if (danger) Color(0xFFFF5C70) else Color(0xE6FFFFFF), fontSize = 14.5.sp, fontFamily = fpFontFamily,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 15.dp))
}
