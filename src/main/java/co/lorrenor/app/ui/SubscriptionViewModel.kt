/*
 * Holds the Compose state for a subscription screen. It loads plans and payment metadata on
 * creation, searches users to gift a plan to, starts checkout and polls payment status. Each
 * action runs in viewModelScope and writes observable fields that only this class may set. A
 * successful checkout stores a gateway hand-off that the UI takes once through consumeGateway.
 * startPolling then tracks a payment reference until it is paid, times out or resetPayment stops
 * it.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.PaymentMeta
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.data.UserCardDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SubscriptionViewModel(private val container: AppContainer) : ViewModel() {
    var plans by mutableStateOf<List<SubscriptionPlan>>(emptyList()); private set
    var payment by mutableStateOf(PaymentMeta()); private set
    var loading by mutableStateOf(true); private set
    /**
     * Set by a successful checkout and cleared by consumeGateway.
     */
    var gateway by mutableStateOf<GatewayHandOff?>(null); private set
    var checkoutBusy by mutableStateOf(false); private set
    var checkoutError by mutableStateOf<String?>(null); private set
    var giftTarget by mutableStateOf<UserCardDto?>(null); private set
    var giftQuery by mutableStateOf(""); private set
    var giftResults by mutableStateOf<List<UserCardDto>>(emptyList()); private set
    var giftSearching by mutableStateOf(false); private set
    /**
     * Null means polling never started or was reset, false means polling is running, and true
     * means the server reported the payment.
     */
    var paid by mutableStateOf<Boolean?>(null); private set
    var pollMessage by mutableStateOf(""); private set
    /**
     * Each job is cancelled when a newer call replaces it, so at most one search and one poll are
     * running.
     */
    private var giftSearchJob: Job? = null
    private var pollJob: Job? = null

    init { load() }

    fun load() = viewModelScope.launch {
        loading = true
        when (val result = container.streamRepository.plans()) {
            is ApiResult.Success -> {
                plans = result.data.plans
                payment = result.data.payment
            }
            is ApiResult.Failure -> {
                // payment keeps its previous value on failure.
                plans = emptyList()
            }
        }
        loading = false
    }

    fun onGiftQuery(value: String) {
        giftQuery = value
        // Cancelling also drops the pending 300 ms delay, so a burst of keystrokes leads to a
        // single search for the last term.
        giftSearchJob?.cancel()
        val term = value.trim()
        // After trimming, a term such as " a " is too short, so it clears the results without
        // searching.
        if (term.length < 2) {
            giftResults = emptyList()
            giftSearching = false
            return
        }
        giftSearchJob = viewModelScope.launch {
            // Debounce typing before searching
            delay(300)
            giftSearching = true
            // A failed search leaves the earlier results in place.
            when (val result = container.profileRepository.searchUsers(term)) {
                is ApiResult.Success -> giftResults = result.data.items
                is ApiResult.Failure -> Unit
            }
            giftSearching = false
        }
    }

    fun pickGiftTarget(user: UserCardDto) {
        // Stops any pending debounced search before the target is fixed.
        giftSearchJob?.cancel()
        giftSearching = false
        giftTarget = user
        giftQuery = ""
        giftResults = emptyList()
    }

    fun clearGiftTarget() {
        giftSearchJob?.cancel()
        giftSearching = false
        giftTarget = null
        giftQuery = ""
        giftResults = emptyList()
    }

    fun checkout(planKey: String, giftTo: String? = null) = viewModelScope.launch {
        // A second call made while a checkout is in flight returns without sending a request.
        if (checkoutBusy) return@launch
        checkoutBusy = true
        checkoutError = null
        when (val result = container.streamRepository.checkout(planKey, giftTo)) {
            is ApiResult.Success -> gateway = GatewayHandOff(result.data.redirect_url, result.data.public_ref)
            is ApiResult.Failure -> checkoutError = result.message
        }
        checkoutBusy = false
    }

    /**
     * Returns the current hand-off and clears it, so a second read gives null.
     */
    fun consumeGateway() = gateway.also { gateway = null }

    fun startPolling(ref: String, onPaid: () -> Unit) {
        pollJob?.cancel()
        paid = false
        pollMessage = "در حال بررسی وضعیت پرداخت…"
        // Each try is followed by a 5 s wait, so the whole run lasts about 2 minutes.
        pollJob = viewModelScope.launch {
            // Check the payment status up to 24 times, 5 seconds apart
            repeat(24) {
                when (val result = container.streamRepository.paymentStatus(ref)) {
                    is ApiResult.Success -> {
                        // A blank status message keeps the text already shown.
                        pollMessage = result.data.status_message.ifBlank { pollMessage }
                        if (result.data.paid) {
                            paid = true
                            onPaid()
                            // Ends the job right after onPaid, so no further checks run.
                            return@launch
                        }
                    }
                    is ApiResult.Failure -> pollMessage = result.message
                }
                // The wait also follows failures, so errors are retried at the same pace.
                delay(5_000)
            }
            // Reached only when none of the 24 checks reported a payment, and paid stays false.
            pollMessage = "پرداخت هنوز تایید نشده؛ اگر پرداخت کردی، تا دقایقی دیگر خودکار فعال می\u200cشود."
        }
    }

    /**
     * Cancels polling and returns paid to null.
     */
    fun resetPayment() {
        pollJob?.cancel()
        paid = null
        pollMessage = ""
    }
}
