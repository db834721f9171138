/*
 * Renders the subscription sheet from the state held in SubscriptionViewModel: the user's current
 * tier, then exactly one body picked in order. A non-null payment result shows the payment check,
 * a load with no plans yet shows a loading note, an empty plan list shows a retry, and otherwise
 * the plan list, gift picker and pay button appear. Only the picked plan key and the gift switch
 * live in local remembered state. Plans, gift target, search results and the busy and error flags
 * are read from the view model and changed through its load, checkout, gift-query and gift-target
 * calls.
 */
package co.lorrenor.app.feature.subscription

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.data.SubscriptionState
import co.lorrenor.app.designsystem.FloatingGlassSheet
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.feature.offline.faDigits
import co.lorrenor.app.ui.SubscriptionViewModel
import java.util.Locale

/**
 * The subscription sheet the shell opens: the current tier, the plans, an optional gift
 * recipient, and the pay button that hands the checkout to the gateway (the shell navigates
 * there). Back from the gateway the sheet opens again and shows the payment check while it polls.
 *
 * Presentational over `SubscriptionViewModel`.
 */
@Composable
fun SubscriptionSheet(
    vm: SubscriptionViewModel,
    currentTier: SubscriptionState?,
    onDismiss: () -> Unit,
) {
    // Key of the plan the user tapped; null means no explicit choice yet, so the featured-or-first
    // default below applies.
    var picked by remember { mutableStateOf<String?>(null) }
    // Local gift switch; turning it off also clears the view model's gift target, so re-enabling
    // starts again from the search field.
    var gifting by remember { mutableStateOf(false) }
    FloatingGlassSheet(title = "اشتراک", onClose = onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            CurrentTier(currentTier)
            Spacer(Modifier.height(12.dp))
            // Read once into a local so the null check and the PaymentCheck call see the same
            // value; false shows the check as well as true.
            val paid = vm.paid
            // A payment in progress (or just checked) replaces the plan list.
            if (paid != null) {
                PaymentCheck(paid, vm.pollMessage, onDone = onDismiss)
                return@Column
            }
            // The loading note only replaces an empty list, so a reload while plans are already
            // cached keeps them on screen.
            if (vm.loading && vm.plans.isEmpty()) {
                Text("در حال بارگذاری طرح‌ها…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Column
            }
            // Reached only when not loading and no plans came back; the retry simply calls
            // vm.load() again.
            if (vm.plans.isEmpty()) {
                Text("طرحی برای نمایش نیست.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Button(onClick = { vm.load() }) { Text("تلاش دوباره") }
                return@Column
            }
            // The featured plan is picked until the user picks another.
            val selected = picked ?: (vm.plans.firstOrNull { it.is_featured } ?: vm.plans.first()).plan_key
            // Each row compares its own key with selected, and a tap stores that key in picked,
            // which moves the highlight on the next recomposition.
            vm.plans.forEach { plan ->
                PlanRow(plan, plan.plan_key == selected) { picked = plan.plan_key }
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(4.dp))
            // The callback receives the new switch value; clearing the target when switching off
            // keeps the pay button's gift check below consistent.
            GiftPart(vm, gifting) { gifting = it; if (!it) vm.clearGiftTarget() }
            Spacer(Modifier.height(12.dp))
            // Read after GiftPart so the button's enabled check and checkout both use the
            // recipient shown above.
            val target = vm.giftTarget
            // Only a warning: the pay button's enabled state below does not depend on
            // gateway_enabled.
            if (!vm.payment.gateway_enabled) {
                Text("پرداخت آنلاین فعلاً در دسترس نیست.", color = FpColor.brandRed, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            // checkout gets the selected key and the recipient's username only while gifting, else
            // null; the label reads "moving to gateway" while busy, then "pay and gift" or plain
            // "pay".
            Button(
                onClick = { vm.checkout(selected, if (gifting) target?.username else null) },
                // A gift waits for its recipient.
                enabled = !vm.checkoutBusy && (!gifting || target != null),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (vm.checkoutBusy) "در حال انتقال به درگاه…" else if (gifting) "پرداخت و هدیه" else "پرداخت") }
            // The last checkout error, when non-null, sits under the button in red.
            vm.checkoutError?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = FpColor.brandRed, fontSize = 12.sp)
            }
        }
    }
}

/** The tier the user has now, or a note that they have none. */
@Composable
private fun CurrentTier(s: SubscriptionState?) {
    // has is false both for a null state and for tier "none"; the label falls back to the raw tier
    // when tier_label is blank.
    val has = s != null && s.tier != "none"
    Text(
        if (has) "اشتراک فعلی: " + s!!.tier_label.ifBlank { s.tier } else "اشتراک فعالی نداری.",
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
    )
    // The days line appears only for a limited tier with a positive count; unlimited or zero days
    // shows nothing.
    if (has && !s!!.unlimited && s.days_remaining > 0) {
        Text("${faDigits(s.days_remaining)} روز باقی مانده", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Formats with US grouping, turns the digits Persian via faDigits, then swaps the comma for the
 * Persian thousands sign: 150000 gives "۱۵۰٬۰۰۰ تومان".
 */
private fun price(n: Int): String = faDigits(String.format(Locale.US, "%,d", n)).replace(',', '٬') + " تومان"

/**
 * One plan card; clip comes before background and border so both follow the rounded shape, and
 * clickable sits before padding so the padded area is part of the touch target.
 */
@Composable
private fun PlanRow(plan: SubscriptionPlan, selected: Boolean, onPick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(if (selected) FpColor.accentGlassFill else FpColor.glassFill)
            .border(if (selected) 2.dp else 1.dp, if (selected) FpColor.accentGlassBorder else FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
            .clickable(onClick = onPick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.title, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The badge only shows when the plan has a non-blank one.
            if (plan.badge.isNotBlank()) Text(plan.badge, fontSize = 11.sp, color = Color(0xFFFFC84F), fontWeight = FontWeight.Bold)
        }
        if (plan.subtitle.isNotBlank()) Text(plan.subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.label, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The struck-through original price shows only when it exceeds the base price, e.g.
            // 300000 over 250000; equal or lower shows the base price alone.
            if (plan.original_price_toman > plan.base_price_toman) {
                Text(price(plan.original_price_toman), fontSize = 11.sp, textDecoration = TextDecoration.LineThrough, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
            }
            Text(price(plan.base_price_toman), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** "Gift to a friend": a switch, then a user search, then the picked recipient. */
@Composable
private fun GiftPart(vm: SubscriptionViewModel, gifting: Boolean, onGifting: (Boolean) -> Unit) {
    // Three states: switch off shows only this toggle, a picked recipient shows that recipient
    // with a change action, and otherwise the search field and its results show.
    Text(
        if (gifting) "✓ هدیه به دوست" else "هدیه به دوست",
        color = FpColor.brandBlue,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        modifier = Modifier.clickable { onGifting(!gifting) }.padding(vertical = 6.dp),
    )
    // With the switch off nothing past the toggle is drawn.
    if (!gifting) return
    val target = vm.giftTarget
    // Once a recipient is picked the search is hidden; "change" clears the target, which brings
    // the search field back.
    if (target != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("هدیه برای ${target.display_name.ifBlank { target.username }} (@${target.username})", fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text("تغییر", color = FpColor.brandRed, fontSize = 12.sp, modifier = Modifier.clickable { vm.clearGiftTarget() }.padding(6.dp))
        }
        return
    }
    // The query text and its results live in the view model; each keystroke goes to
    // vm.onGiftQuery.
    OutlinedTextField(
        value = vm.giftQuery,
        onValueChange = vm::onGiftQuery,
        label = { Text("نام کاربری دوست") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "نام کاربری دوست" },
    )
    if (vm.giftSearching) Text("در حال جست‌وجو…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Tapping a result passes that user to vm.pickGiftTarget.
    vm.giftResults.forEach { u ->
        Text(
            "${u.display_name.ifBlank { u.username }} · @${u.username}",
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable { vm.pickGiftTarget(u) }.padding(vertical = 8.dp),
        )
    }
}

/** The payment check after the gateway: running, paid, or not confirmed. */
@Composable
private fun PaymentCheck(paid: Boolean, message: String, onDone: () -> Unit) {
    // A true result gets a green tint and the success line; false shows the neutral "checking
    // payment" heading plus the poll message when it is non-blank. The close button calls onDone,
    // which the sheet wires to its own dismiss.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(if (paid) Color(0x2222C55E) else FpColor.glassFill)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(if (paid) "پرداخت موفق بود؛ اشتراک فعال شد." else "بررسی پرداخت", fontWeight = FontWeight.Bold)
        if (!paid && message.isNotBlank()) Text(message, fontSize = 13.sp)
        Button(onClick = onDone) { Text("بستن") }
    }
}
