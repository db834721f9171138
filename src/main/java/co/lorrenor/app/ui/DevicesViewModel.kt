/*
 * Holds Compose state for signed-in devices and runs sign-outs through the profile repository.
 * Single and all-other sign-outs share the busy gate, and each success posts a toast and reloads
 * the list.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.DeviceItem
import kotlinx.coroutines.launch

/**
 * بارگذاری دستگاه‌های وارد شده، خروج یک دستگاه و خروج سایر دستگاه‌ها.
 */
class DevicesViewModel(private val container: AppContainer) : ViewModel() {

    private val repo = container.profileRepository

    var devices by mutableStateOf<List<DeviceItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    /** Ids of the devices whose sign-out is running. */
    var removing by mutableStateOf<Set<Int>>(emptySet()); private set
    /** Whether signing out all other devices is running. */
    var revokingAll by mutableStateOf(false); private set
    /**
     * The public setter lets callers clear the message, and each sign-out result overwrites it.
     */
    var toast by mutableStateOf<String?>(null)

    fun load() = viewModelScope.launch {
        loading = true
        val r = repo.devices()
        // On failure the previous list stays and no error is shown, but loading still resets.
        if (r is ApiResult.Success) devices = r.data.devices
        loading = false
    }

    fun revoke(id: Int) = viewModelScope.launch {
        // This gate is shared with revokeOthers, so a call made while either one is running
        // returns without doing anything.
        if (busy) return@launch
        busy = true
        removing = removing + id
        // load() starts its own coroutine and is not awaited, so busy and removing are cleared
        // before the refreshed list arrives.
        when (val r = repo.revokeDevice(id)) {
            is ApiResult.Success -> { toast = "دستگاه از حساب خارج شد."; load() }
            is ApiResult.Failure -> toast = r.message
        }
        removing = removing - id
        busy = false
    }

    fun revokeOthers() = viewModelScope.launch {
        if (busy) return@launch
        busy = true
        revokingAll = true
        when (val r = repo.revokeOtherDevices()) {
            is ApiResult.Success -> { toast = "سایر دستگاه\u200cها از حساب خارج شدند."; load() }
            is ApiResult.Failure -> toast = r.message
        }
        revokingAll = false
        busy = false
    }
}
