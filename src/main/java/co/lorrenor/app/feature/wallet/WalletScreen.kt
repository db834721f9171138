package co.lorrenor.app.feature.wallet

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.ReferralStats
import co.lorrenor.app.data.WalletData
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.feature.offline.faDigits
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.SignInFirst
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.WalletViewModel
import java.util.Locale

/**
 * The wallet: balances, the referral invite and its reward tiers, the withdraw entry (with the
 * payout profile and the withdraw sheet), then the transaction and withdrawal ledgers.
 *
 * Presentational over `WalletViewModel`.
 */
@Composable
fun WalletScreen(
    factory: VMFactory,
    session: SessionViewModel,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // The view model is only created and loaded for a logged-in session.
    if (!session.isLoggedIn()) { SignInFirst("کیف پول", "برای دیدن کیف پول وارد شو.", onBack, onLogin); return }

    val vm: WalletViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    val withdrawOpen = remember { mutableStateOf(false) }

    // Keyed on Unit, so the summary loads once when the screen enters composition.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        FpTopBar(title = "کیف پول", onBack = onBack)
        val data = vm.data
        if (data == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                if (vm.loading) Text("در حال بارگذاری…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("کیف پول بارگذاری نشد.")
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { vm.load() }) { Text("تلاش دوباره") }
                }
            }
            return@Column
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { BalanceCard(data) }
            item {
                // Keyed on withdrawOpen, so the same lambda is reused across recompositions until a different
                // state object is passed.
                val onWithdraw = remember(withdrawOpen) { { withdrawOpen.value = true } }
                WithdrawEntry(data, onWithdraw)
            }
            // ctx is handed to InviteCard unchanged.
            item { InviteCard(data, ctx) }
            item {
                // Only the referral part of the wallet data reaches this card.
                RewardTiersCard(data.referral)
            }

            item { SectionTitle("تراکنش‌ها") }
            if (data.transactions.isEmpty()) item { EmptyLine("هنوز تراکنشی نداری.") }
            // Keying by id; LazyColumn rejects duplicate keys, so keys must be unique.
            items(data.transactions, key = { "tx" + it.id }) { tx ->
                // Item content for one transaction row, shown inside a [GlassRow].
                GlassRow { WalletTxRowContent(tx) }
            }

            item { SectionTitle("برداشت‌ها") }
            if (data.withdrawals.isEmpty()) item { EmptyLine("درخواست برداشتی نداری.") }
            items(data.withdrawals, key = { "wd" + it.id }) { row ->
                // Item content for one withdrawal row, shown inside a [GlassRow].
                GlassRow { WalletWithdrawalRowContent(row) }
            }
        }
        if (withdrawOpen.value) {
            WithdrawSheet(vm, data, onClose = { withdrawOpen.value = false; vm.message = null })
        }
    }
}

/** Toman with grouping, in Persian digits: 150000 → «۱۵۰٬۰۰۰ تومان». */
internal fun toman(amount: Int): String =
    faDigits(String.format(Locale.US, "%,d", amount)).replace(',', '٬') + " تومان"

/** A glass row: the ledgers' line, content laid out left to right in a padded rounded box. */
@Composable
internal fun GlassRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(FpColor.glassFill)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A glass card with a bold heading. */
@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FpRadius.md))
            .background(FpColor.glassFillStrong)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.md))
            .padding(16.dp),
    ) {
        Text(title, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        content()
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun EmptyLine(text: String) {
    Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The withdrawable balance and what is still pending. */
@Composable
internal fun BalanceCard(data: WalletData) {
    Card("موجودی قابل برداشت") {
        Text(toman(data.wallet.balance_toman), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (data.wallet.pending_toman > 0) {
            Spacer(Modifier.height(4.dp))
            Text("در انتظار تسویه: " + toman(data.wallet.pending_toman), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The withdraw button, or why withdrawing is not possible now, with the limits. */
@Composable
internal fun WithdrawEntry(data: WalletData, onWithdraw: () -> Unit) {
    val w = data.withdraw
    Card("برداشت") {
        if (w.min_toman > 0 || w.max_toman > 0) {
            Text("حداقل ${toman(w.min_toman)} · حداکثر ${toman(w.max_toman)}", fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        if (!w.can_withdraw && w.blocked_reason.isNotBlank()) {
            Text(w.blocked_reason, fontSize = 12.sp, color = FpColor.brandRed)
            Spacer(Modifier.height(8.dp))
        }
        // The sheet opens even when withdrawing is blocked: the payout profile is saved there too.
        Button(onClick = onWithdraw, modifier = Modifier.fillMaxWidth()) {
            Text("برداشت و اطلاعات حساب")
        }
    }
}

/** The invite link, with a share button. */
@Composable
internal fun InviteCard(data: WalletData, ctx: Context) {
    Card("دعوت از دوستان") {
        Text("با هر خرید دوستی که با لینک تو وارد شود، پاداش می‌گیری.", fontSize = 12.sp)
        if (data.invite_url.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(data.invite_url, fontSize = 12.sp, color = FpColor.brandBlue)
            Spacer(Modifier.height(8.dp))
            Button(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data.invite_url)
                ctx.startActivity(Intent.createChooser(send, "اشتراک لینک دعوت").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("اشتراک لینک") }
        }
    }
}

/** What the referrals brought, and the reward percent of each plan. */
@Composable
internal fun RewardTiersCard(referral: ReferralStats) {
    Card("پاداش دعوت") {
        Text("دعوت‌شده‌ها: ${faDigits(referral.invited_count)} · خریدها: ${faDigits(referral.successful_purchases)}", fontSize = 12.sp)
        Text("مجموع پاداش: " + toman(referral.total_reward_toman), fontSize = 12.sp)
        referral.reward_percents.forEach { (plan, percent) ->
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(plan, fontSize = 12.sp)
                Text("٪" + faDigits(percent), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = FpColor.onlineGreen)
            }
        }
    }
}

/** A labelled text field; the label is also its content description. */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
    )
}

/** The payout profile form (card, IBAN, holder) and the withdraw amount, with the last answer. */
@Composable
private fun WithdrawSheet(vm: WalletViewModel, data: WalletData, onClose: () -> Unit) {
    val p = data.payout_profile
    var card by remember { mutableStateOf(p.card_number) }
    var iban by remember { mutableStateOf(p.iban) }
    var holder by remember { mutableStateOf(p.holder_name) }
    var amount by remember { mutableStateOf("") }
    SolidSheet("برداشت از کیف پول", onClose, 0.85f) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("موجودی: " + toman(data.wallet.balance_toman), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text("اطلاعات حساب", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A locked profile (already used for a payout) is shown but cannot be edited.
            Field(card, { card = it }, "شماره کارت", enabled = !p.is_locked)
            Field(iban, { iban = it }, "شماره شبا", enabled = !p.is_locked)
            Field(holder, { holder = it }, "نام صاحب حساب", enabled = !p.is_locked)
            if (!p.is_locked) {
                Spacer(Modifier.height(8.dp))
                Button(onClick = { vm.savePayoutProfile(card, iban, holder) }, enabled = !vm.busy) { Text("ذخیرهٔ اطلاعات حساب") }
            }
            Spacer(Modifier.height(16.dp))
            Field(amount, { amount = it }, "مبلغ (تومان)")
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { vm.withdraw(amount) },
                enabled = !vm.busy && amount.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("ثبت درخواست برداشت") }
            vm.message?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, fontSize = 13.sp, modifier = Modifier.clickable { vm.message = null })
            }
        }
    }
}
