package co.lorrenor.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.atName

/**
 * Sheet for gifting a subscription: shows the recipient and the available plans;
 * picking a plan passes its plan key to [onPick].
 */
@Composable
private fun GiftSubscriptionSheet(
    to: ProfileDto,
    plans: List<SubscriptionPlan>,
    loading: Boolean,
    onClose: () -> Unit,
    onPick: (String) -> Unit,
) {
    // A blank or whitespace-only display name falls back to the username. The result is used in
    // the header, the notice and every plan row.
    val name = to.display_name.ifBlank { to.username }
    SolidSheet("هدیه اشتراک", onClose, 0.82f) {
        // The sheet's content scrolls, so a long plan list stays reachable inside the sheet.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 18.dp),
        ) {
            // The clip comes before the background so the tint fills only the rounded shape. The
            // second padding comes after the border, so it insets the content inside the outline.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0x14FFC84F))
                    .border(1.dp, Color(0x3DFFC84F), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatar(to.avatar_url, null, 44.dp)
                Spacer(Modifier.width(11.dp))
                // The weight gives this column the width left after the avatar, so long names are
                // cut with an ellipsis and don't push the row wider.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("این هدیه برای", color = FpTheme.textSoft, fontFamily = fpFontFamily, fontSize = 10.5.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(name, color = FpTheme.text, fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(to.username.atName(), color = Color(0x8AFFFFFF), fontFamily = fpFontFamily, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "اشتراک روی حساب $name فعال می‌شود و پرداخت از حساب تو انجام می‌گیرد.",
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                color = FpTheme.textMuted, fontFamily = fpFontFamily, fontSize = 11.5.sp, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Loading is checked first, so an empty list still loading shows the spinner, not the
            // empty-state text.
            when {
                loading -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.size(24.dp),
                        color = Color(0xFFFF4D7B), strokeWidth = 2.dp,
                    )
                }
                plans.isEmpty() -> Text(
                    "پلنی برای هدیه در دسترس نیست.",
                    Modifier.fillMaxWidth().padding(24.dp),
                    color = Color(0x8AFFFFFF), fontFamily = fpFontFamily, fontSize = 12.5.sp, textAlign = TextAlign.Center,
                )
                else -> Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                    // Each row's callback captures its own plan and reports only its plan key. A
                    // spacer also follows the last row.
                    plans.forEach { plan ->
                        GiftPlanRow(plan, name) { onPick(plan.plan_key) }
                        Spacer(Modifier.height(9.dp))
                    }
                }
            }
        }
    }
}
