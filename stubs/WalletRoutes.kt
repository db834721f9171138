// Part of the stand-in for the LorreNor backend, which can't be had here: the wallet (balances,
// referral invite and rewards, ledgers, payout profile, withdrawals) and the account's
// subscription as the shell reads it. Nothing here grants a subscription or pays anything.
package co.lorrenor.stub

import java.util.WeakHashMap

/** One ledger line; [credit] adds to the balance, otherwise it was taken from it. */
class WalletLine(val id: Int, val amount: Int, val credit: Boolean, val kind: String, val description: String, val at: String = stamp(now()))

class Withdrawal(val id: Int, val amount: Int, var status: String = "pending", val at: String = stamp(now()))

/** A user's wallet; the balance is always the sum of the ledger. */
class WalletAccount {
    val lines = mutableListOf<WalletLine>()
    val withdrawals = mutableListOf<Withdrawal>()
    var card = ""
    var iban = ""
    var holder = ""
    /** Users who signed up with this user's invite. */
    val invited = mutableListOf<User>()
    var purchases = 0
    val balance get() = lines.sumOf { if (it.credit) it.amount else -it.amount }
    val pending get() = withdrawals.filter { it.status == "pending" }.sumOf { it.amount }
    val hasProfile get() = card.isNotEmpty()
}

class WalletState {
    val accounts = mutableMapOf<Int, WalletAccount>()
    /** The smallest withdrawal, in toman. */
    var minWithdraw = 50_000
    /** Reward percent of a friend's purchase, per plan (by its title). */
    val rewardPercents = linkedMapOf("یک‌ماهه" to 10, "سه‌ماهه" to 12, "یک‌ساله" to 15)

    fun of(u: User) = accounts.getOrPut(u.id) { WalletAccount() }
}

private val walletStates = WeakHashMap<StubState, WalletState>()

val StubState.wallet: WalletState get() = synchronized(walletStates) { walletStates.getOrPut(this) { WalletState() } }

/** Adds a line to [u]'s ledger (e.g. a referral reward). */
fun StubState.walletCredit(u: User, amount: Int, kind: String, description: String) {
    wallet.of(u).lines += WalletLine(nextId(), amount, true, kind, description)
}

/** Digits only, Persian and Arabic-Indic digits read as ASCII. */
private fun asciiDigits(s: String) = s.map { c ->
    when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c }
}.joinToString("").filter { it != ' ' && it != '-' }

/** The Luhn check bank cards carry. */
private fun luhn(card: String) = card.reversed().mapIndexed { i, c ->
    val d = c - '0'
    if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
}.sum() % 10 == 0

private val tierLabels = mapOf("gold" to "طلایی", "vip" to "ویژه")

fun Routes.wallet() {
    get("api/v1/account/subscription") {
        val u = user()
        val has = u.subscription != "none"
        ok(mapOf("subscription" to mapOf(
            "has_stream" to has, "has_download" to has, "is_vip" to (u.subscription == "vip"),
            "tier" to u.subscription, "tier_label" to (tierLabels[u.subscription] ?: if (has) u.subscription else ""),
            "expires_at" to null, "days_remaining" to 0, "unlimited" to false, "subscription_path" to "/subscription",
        )))
    }

    get("api/v1/wallet") {
        val u = user()
        val w = state.wallet.of(u)
        val min = state.wallet.minWithdraw
        val blocked = when {
            !w.hasProfile -> "برای برداشت، اول اطلاعات حساب را ثبت کن."
            w.balance < min -> "موجودی کمتر از حداقل برداشت است."
            else -> ""
        }
        ok(mapOf(
            "wallet" to mapOf("balance_toman" to w.balance, "pending_toman" to w.pending),
            "invite_url" to state.url("invite/${u.username}"),
            "referral" to mapOf(
                "invited_count" to w.invited.size, "successful_purchases" to w.purchases,
                "total_reward_toman" to w.lines.filter { it.credit && it.kind == "referral" }.sumOf { it.amount },
                "reward_percents" to state.wallet.rewardPercents,
            ),
            "withdraw" to mapOf("min_toman" to min, "max_toman" to maxOf(w.balance, 0), "can_withdraw" to blocked.isEmpty(), "blocked_reason" to blocked),
            "payout_profile" to mapOf("card_number" to w.card, "iban" to w.iban, "holder_name" to w.holder, "is_locked" to w.withdrawals.isNotEmpty()),
            "transactions" to w.lines.asReversed().map {
                mapOf("id" to it.id, "amount_toman" to it.amount, "direction" to if (it.credit) "credit" else "debit",
                    "kind" to it.kind, "description" to it.description, "created_at" to it.at)
            },
            "withdrawals" to w.withdrawals.asReversed().map {
                mapOf("id" to it.id, "amount_toman" to it.amount, "status" to it.status, "tracking_code" to "", "created_at" to it.at)
            },
        ))
    }

    /** Card (16 digits, Luhn), IBAN (IR + 24 digits) and holder; locked once a withdrawal was made. */
    post("api/v1/wallet/payout-profile") {
        val w = state.wallet.of(user())
        if (w.withdrawals.isNotEmpty()) halt(409, "PROFILE_LOCKED", "اطلاعات حساب پس از اولین برداشت قابل تغییر نیست.")
        val card = asciiDigits(need("card_number"))
        val iban = asciiDigits(need("iban")).uppercase().let { if (it.startsWith("IR")) it else "IR$it" }
        val holder = need("holder_name").trim()
        if (card.length != 16 || !card.all(Char::isDigit) || !luhn(card))
            halt(422, "VALIDATION_ERROR", "شماره کارت معتبر نیست.", mapOf("card_number" to listOf("invalid")))
        if (!Regex("IR\\d{24}").matches(iban)) halt(422, "VALIDATION_ERROR", "شماره شبا معتبر نیست.", mapOf("iban" to listOf("invalid")))
        w.card = card; w.iban = iban; w.holder = holder
        ok(message = "اطلاعات حساب ذخیره شد.")
    }

    /** Takes the amount from the balance at once; the withdrawal waits for the payout. */
    post("api/v1/wallet/withdraw") {
        val w = state.wallet.of(user())
        val amount = asciiDigits(need("amount_toman")).replace(",", "").replace("٬", "").toIntOrNull()
            ?: halt(422, "VALIDATION_ERROR", "مبلغ معتبر نیست.", mapOf("amount_toman" to listOf("invalid")))
        if (!w.hasProfile) halt(422, "PAYOUT_PROFILE_REQUIRED", "اول اطلاعات حساب را ثبت کن.")
        if (amount < state.wallet.minWithdraw) halt(422, "VALIDATION_ERROR", "مبلغ کمتر از حداقل برداشت است.", mapOf("amount_toman" to listOf("min")))
        if (amount > w.balance) halt(422, "INSUFFICIENT_BALANCE", "موجودی کافی نیست.", mapOf("amount_toman" to listOf("max")))
        val wd = Withdrawal(state.nextId(), amount)
        w.withdrawals += wd
        w.lines += WalletLine(state.nextId(), amount, false, "withdraw", "برداشت به حساب")
        ok(message = "درخواست برداشت ثبت شد.")
    }
}
