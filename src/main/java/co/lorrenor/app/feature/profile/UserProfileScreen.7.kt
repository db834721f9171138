package co.lorrenor.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily

// Draws one selectable gift subscription plan row with its title, subtitle, price
// and the recipient line.
@Composable private fun GiftPlanRow(plan: SubscriptionPlan, recipientName: String, onClick: () -> Unit) {
    // The clip comes before the background and clickable so the fill and touch ripple follow the
    // rounded corners. Clickable comes before padding so the padded edge is tappable too.
    Column(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(
            if (plan.is_featured) Color(0x1FFFC84F) else Color(0x0FFFFFFF)
        )
        .border(
            1.dp,
            if (plan.is_featured) Color(0x4DFFC84F) else Color(0x1AFFFFFF),
            RoundedCornerShape(16.dp)
        )
        .clickable { onClick() }
        .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes all leftover width, keeping the price pinned at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(plan.title, color = FpTheme.Text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
                // A blank subtitle skips the spacer as well, leaving no stray 3dp gap.
                if (plan.subtitle.isNotBlank()) {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(plan.subtitle, color = Color(0x8AFFFFFF), fontSize = 11.sp, fontFamily = fpFontFamily)
                }
            }
            // Prices of zero or below show no price text.
            if (plan.base_price_toman > 0) {
                Text("${faPrice(plan.base_price_toman)} تومان", color = Color(0xFFFFC84F), fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
            }
        }
        Spacer(modifier = Modifier.height(11.dp))
        // This box has no click handler of its own. A tap on it goes to the whole row's onClick.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFFFFB347), Color(0xFFFF7A45), Color(0xFFFF4D7B), Color(0xFFE02E8A))
                    )
                )
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Kept to one ellipsized line so a long recipient name cannot make the box taller.
            Text("هدیه به $recipientName", color = FpTheme.Text, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
