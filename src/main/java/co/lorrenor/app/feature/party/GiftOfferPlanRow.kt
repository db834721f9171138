package co.lorrenor.app.feature.party

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import java.util.Locale

private class GiftOfferPlanRow(private val plan: SubscriptionPlan, private val waiting: Boolean, private val chosen: MutableState<String>, private val onCheckout: (String) -> Unit) {
    @Composable
    operator fun invoke() {
        // The gradient is drawn over the base fill and fades out by half height. Taps are ignored
        // while waiting, so no second checkout can start from this row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(FpRadius.sm))
                .background(if (plan.is_featured) FpColor.accentGlassFill else Color(0x0EFFFFFF))
                .background(Brush.verticalGradient(0f to Color(0x12FFFFFF), 0.5f to Color.Transparent))
                .border(
                    1.dp,
                    if (plan.is_featured) FpColor.accentGlassBorder else FpColor.glassBorder,
                    RoundedCornerShape(FpRadius.sm)
                )
                .clickable(enabled = !waiting) {
                    // chosen is set before onCheckout so that, once waiting turns true, the
                    // spinner check matches this row.
                    chosen.value = plan.plan_key
                    onCheckout(plan.plan_key)
                }
                .padding(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted column takes the remaining width, so the price or spinner keeps its
            // natural width at the row end.
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(plan.title, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    if (!plan.badge.isBlank()) {
                        BadgePill(plan.badge, Color(0x24FFC84F), Color(0xFFFFE9B8), Color(0x40FFC84F))
                    }
                }
                if (!plan.subtitle.isBlank()) {
                    Text(
                        plan.subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Spinner only on the plan whose checkout is pending
            if (waiting && chosen.value == plan.plan_key) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = FpColor.imdbGold,
                    strokeWidth = 2.dp
                )
            } else {
                // Locale.US gives ASCII digits with comma grouping, for example 150000 becomes
                // "150,000" before faDigits. %,d needs an integral value, or String.format throws.
                val price = String.format(Locale.US, "%,d", plan.base_price_toman)
                Text(
                    faDigits(price) + " تومان",
                    color = FpColor.imdbGold,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
