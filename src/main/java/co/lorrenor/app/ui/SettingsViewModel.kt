package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.PrivacyUpdateRequest
import co.lorrenor.app.data.UserCardDto
import kotlinx.coroutines.launch

/**
 * ViewModel صفحهٔ تنظیمات: حریم خصوصی (اعمال خودکار با هر تغییر)،
 * کاربران مسدودشده با لغو مسدودی، ورود دومرحله‌ای با پیامک، و تغییر رمز عبور.
 */
class SettingsViewModel(private val container: AppContainer) : ViewModel() {
    var visibility by mutableStateOf("public"); private set
    var showOnline by mutableStateOf(true); private set
    var showFollowLists by mutableStateOf(true); private set
    var allowReactions by mutableStateOf(true); private set
    var dmPolicy by mutableStateOf("open"); private set
    var privacyLoaded by mutableStateOf(false); private set
    var savingPrivacy by mutableStateOf(false); private set

    var blocked by mutableStateOf<List<UserCardDto>>(emptyList()); private set
    var blockedLoading by mutableStateOf(false); private set

    var passwordSaving by mutableStateOf(false); private set
    var toast by mutableStateOf<String?>(null)

    /**
     * ورود دومرحله‌ای — وضعیت بارگذاری‌شده از backend، و توقف فعال‌سازی تا
     * تأیید کد پیامک شده.
     */
    var twoFactor by mutableStateOf(false); private set
    var twoFaAwaitingCode by mutableStateOf(false)
    var twoFaPhoneMask by mutableStateOf(""); private set
    var twoFaSaving by mutableStateOf(false); private set

    /** یک‌بار، مقدار فعلی حریم‌خصوصی از پروفایل می‌آید. */
    fun load() {
        // Only a successful fetch stops a new one, so calls made while one is still running each
        // fetch again.
        if (privacyLoaded) return
        viewModelScope.launch {
            (container.profileRepository.myProfile() as? ApiResult.Success)?.data?.profile?.privacy?.let { p ->
                visibility = p.profile_visibility
                showOnline = p.show_online_status
                showFollowLists = p.show_follow_lists
                allowReactions = p.allow_reactions
                dmPolicy = p.dm_policy
                twoFactor = p.two_factor_enabled
                // Set only when the privacy block arrives, so a later load() call fetches again
                // after a failure.
                privacyLoaded = true
            }
        }
    }

    /**
     * هر یک از تنظیمات، هنگام تغییر، بلافاصله فیلدهای فعلی را به backend
     * می‌فرستد — نیازی به دکمهٔ ذخیرهٔ جداگانه ندارد.
     */
    private fun savePrivacy() {
        if (!privacyLoaded) return
        viewModelScope.launch {
            savingPrivacy = true
            // Every field is sent on every change, not just the one that changed. Two-factor is
            // left out and has its own call.
            val result = container.profileRepository.updatePrivacy(
                PrivacyUpdateRequest(visibility, showOnline, show_follow_lists = showFollowLists, allow_reactions = allowReactions, dm_policy = dmPolicy)
            )
            savingPrivacy = false
            if (result is ApiResult.Failure) toast = result.message
        }
    }

    fun onVisibility(v: String) { visibility = v; savePrivacy() }
    fun onShowFollowLists(v: Boolean) { showFollowLists = v; savePrivacy() }
    fun onAllowReactions(v: Boolean) { allowReactions = v; savePrivacy() }

    fun loadBlocked() {
        viewModelScope.launch {
            blockedLoading = true
            val result = container.profileRepository.blocked()
            // A failed load keeps the previous list and shows no toast.
            if (result is ApiResult.Success) blocked = result.data.items
            blockedLoading = false
        }
    }

    fun unblock(u: UserCardDto) {
        // The whole list is kept so a failed call restores the user at the same position.
        val old = blocked
        blocked = blocked.filterNot { it.id == u.id } // خوش‌بینانه؛ در صورت خطا برمی‌گردد
        viewModelScope.launch {
            val result = container.profileRepository.toggleBlock(u.id)
            if (result is ApiResult.Failure) {
                blocked = old
                toast = "لغو مسدودی انجام نشد."
            } else toast = "کاربر از لیست مسدودها خارج شد."
        }
    }

    /**
     * ورود دومرحله‌ای با پیامک: مرحلهٔ ۱ (بدون کد) درخواست را می‌فرستد و اگر
     * backend کد بخواهد (`requires_code=true`)، مرحلهٔ ۲ (`confirmTwoFactor`)
     * کد واردشده را برای تأیید می‌فرستد.
     */
    fun onTwoFactor(enabled: Boolean) {
        viewModelScope.launch {
            twoFaSaving = true
            when (val result = container.profileRepository.setTwoFactor(enabled)) {
                is ApiResult.Success -> {
                    // The switch stays in its old state until confirmTwoFactor succeeds. Only the
                    // masked number and the waiting flag change here.
                    if (result.data.requires_code) {
                        twoFaPhoneMask = result.data.phone_mask
                        twoFaAwaitingCode = true
                    } else {
                        twoFactor = result.data.two_factor_enabled
                        toast = if (twoFactor) "ورود دومرحله‌ای فعال شد." else "ورود دومرحله‌ای خاموش شد."
                    }
                }
                is ApiResult.Failure -> toast = result.message
            }
            // Runs after both outcomes, so the switch is usable again even after a failure.
            twoFaSaving = false
        }
    }

    fun confirmTwoFactor(code: String, onDone: () -> Unit) {
        // A blank code never reaches the backend. Line 127 sends the code trimmed.
        if (code.isBlank()) { toast = "کد پیامک‌شده را وارد کن."; return }
        viewModelScope.launch {
            twoFaSaving = true
            when (val result = container.profileRepository.setTwoFactor(true, code.trim())) {
                is ApiResult.Success -> {
                    twoFactor = result.data.two_factor_enabled
                    twoFaAwaitingCode = false
                    toast = "ورود دومرحله‌ای فعال شد."
                    onDone()
                }
                is ApiResult.Failure -> toast = result.message
            }
            twoFaSaving = false
        }
    }

    /** تغییر رمز عبور — رمز فعلی/جدید عیناً به backend می‌رود. */
    fun changePassword(current: String, new: String, confirm: String, onDone: () -> Unit) {
        // A blank current password and a short new one give the same message. Both checks run
        // before any network call.
        if (current.isBlank() || new.length < 8) { toast = "رمز جدید باید حداقل ۸ کاراکتر باشد."; return }
        if (new != confirm) { toast = "تکرار رمز جدید یکسان نیست."; return }
        viewModelScope.launch {
            passwordSaving = true
            val result = container.profileRepository.changePassword(current, new, confirm)
            // The flag is cleared before onDone runs, so the screen can close without a spinner
            // still showing.
            passwordSaving = false
            when (result) {
                is ApiResult.Success -> { toast = "رمز عبور تغییر کرد."; onDone() }
                is ApiResult.Failure -> toast = result.message
            }
        }
    }
}
