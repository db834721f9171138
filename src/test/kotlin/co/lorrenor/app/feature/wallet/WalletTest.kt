/*
 * Checks the wallet screen's balance, payout profile and withdrawal flows for a fresh AppRun
 * member. StandIn's wallet is seeded before the screen opens and read back after the UI steps, to
 * compare stored card, balance and withdrawals.
 */
package co.lorrenor.app.feature.wallet

import co.lorrenor.stub.wallet
import co.lorrenor.stub.walletCredit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The wallet route against the stand-in: summary, payout profile and withdrawals. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class WalletTest : AppRun() {

    @Test fun balanceInviteRewardsThenPayoutProfileAndWithdraw() {
        val me = member()
        // Credit and purchase count are set before opening, so the first load of the wallet shows
        // them.
        state.edit { walletCredit(me, 300_000, "referral", "پاداش دعوت از نیما"); wallet.of(me).purchases = 1 }
        open("wallet")
        // The balance is shown in Persian digits with a grouping separator.
        waitText("۳۰۰٬۰۰۰ تومان")
        waitText("پاداش دعوت از نیما")
        waitText("invite/${me.username}")
        assertTrue(has(androidx.compose.ui.test.hasText("خریدها: ۱", substring = true)))
        tap("برداشت و اطلاعات حساب")
        type("شماره کارت", "6037990000000006")
        // "IR" followed by 24 characters: 22 zeros and then 12.
        type("شماره شبا", "IR" + "0".repeat(22) + "12")
        type("نام صاحب حساب", "نیلوفر کاظمی")
        tap("ذخیرهٔ اطلاعات حساب")
        waitText("اطلاعات حساب ذخیره شد.")
        type("مبلغ (تومان)", "120000")
        tap("ثبت درخواست برداشت")
        waitText("درخواست برداشت ثبت شد.")
        val w = state.edit { wallet.of(me) }
        assertEquals("6037990000000006", w.card)
        // 300 000 credited minus the 120 000 withdrawn leaves 180 000.
        assertEquals(180_000, w.balance)
        assertEquals(listOf(120_000), w.withdrawals.map { it.amount })
    }

    @Test fun anInvalidCardAndMoreThanTheBalanceAreRefused() {
        val me = member()
        state.edit { walletCredit(me, 80_000, "referral", "پاداش"); wallet.of(me).card = "6037990000000006" }
        open("wallet")
        tap("برداشت و اطلاعات حساب")
        // This card number differs from the stored one only in its last digit, and it is refused.
        type("شماره کارت", "6037990000000007")
        type("شماره شبا", "IR" + "0".repeat(24))
        type("نام صاحب حساب", "نیلوفر")
        tap("ذخیرهٔ اطلاعات حساب")
        waitText("شماره کارت معتبر نیست.")
        // The amount is typed in Persian digits (90 000), which is more than the 80 000 balance.
        type("مبلغ (تومان)", "۹۰۰۰۰")
        tap("ثبت درخواست برداشت")
        waitText("موجودی کافی نیست.")
        val w = state.edit { wallet.of(me) }
        // Both refusals leave the stored card, the balance and the withdrawals exactly as seeded.
        assertEquals("6037990000000006", w.card)
        assertEquals(80_000, w.balance)
        assertTrue(w.withdrawals.isEmpty())
    }
}
