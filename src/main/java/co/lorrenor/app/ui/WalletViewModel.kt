/*
 * Holds the wallet screen's state in Compose observable fields and refreshes it from the wallet
 * repository. withdraw and savePayoutProfile each set a result message and then reload the
 * summary.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.WalletData

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WalletViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Stays null until a load succeeds, and a failed load sets it back to null.
     */
    var data by mutableStateOf<WalletData?>(null)
        private set
    /**
     * Starts true so the screen shows loading before the first load finishes.
     */
    var loading by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * The setter is public so the screen can clear the message after showing it.
     */
    var message by mutableStateOf<String?>(null)

    fun load(): Job = viewModelScope.launch {
        loading = true
        data = (container.walletRepository.summary() as? ApiResult.Success)?.data
        loading = false
    }

    fun withdraw(amount: String): Job = viewModelScope.launch {
        // Ignores a second request while one is running, and both actions share this flag.
        if (busy) return@launch
        busy = true
        message = when (val result = container.walletRepository.withdraw(amount)) {
            is ApiResult.Success -> result.message.ifBlank { "درخواست برداشت ثبت شد." }
            is ApiResult.Failure -> result.message
        }
        busy = false
        // Starts a separate reload job, so the returned Job does not wait for the refresh.
        load()
    }

    fun savePayoutProfile(card: String, iban: String, holder: String): Job = viewModelScope.launch {
        if (busy) return@launch
        busy = true
        message = when (val result = container.walletRepository.savePayoutProfile(card, iban, holder)) {
            is ApiResult.Success -> result.message.ifBlank { "اطلاعات برداشت ذخیره شد." }
            is ApiResult.Failure -> result.message
        }
        busy = false
        load()
    }

}
