package co.lorrenor.app.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.SessionConflict
import co.lorrenor.app.data.SessionSignals
import co.lorrenor.app.data.SubscriptionState
import co.lorrenor.app.data.UserDto
import kotlinx.coroutines.launch

/** What the app shows of the session: signed in or not, and who. */
data class SessionState(
    val isLoggedIn: Boolean = false,
    val user: UserDto? = null,
)

/**
 * The one session view model of the activity: sign-in state (from [TokenStore][co.lorrenor.app.data.TokenStore]),
 * the signed-in user, the subscription, the unread counts and the single-session conflict.
 * A displacement reported by any call ([SessionSignals.displaced]) shows up here as a conflict.
 */
class SessionViewModel(private val container: AppContainer) : ViewModel() {
    private var user by mutableStateOf<UserDto?>(null)

    /** Follows the token store at once: a sign-out empties it in the same frame. */
    val state: State<SessionState> = derivedStateOf {
        val loggedIn = container.tokenStore.isLoggedIn
        SessionState(loggedIn, if (loggedIn) user else null)
    }

    var subscription by mutableStateOf<SubscriptionState?>(null); private set
    var unreadCount by mutableIntStateOf(0); private set
    var dmUnread by mutableIntStateOf(0); private set

    /** The other session, when this account is open elsewhere too; null when none. */
    var sessionConflict by mutableStateOf<SessionConflict?>(null); private set
    /** True when the server has moved the account to the other device (SESSION_DISPLACED). */
    var sessionDisplaced by mutableStateOf(false); private set

    /** Whether people (actors, directors) are offered among the interests. */
    val showInterestPeople: Boolean = true

    val accessToken: String? get() = container.tokenStore.accessToken

    init {
        viewModelScope.launch {
            SessionSignals.displaced.collect { conflict ->
                if (conflict != null) {
                    sessionConflict = conflict
                    sessionDisplaced = true
                }
            }
        }
    }

    /** Read from snapshot state, so a composition that asks recomposes on sign-in and sign-out. */
    fun isLoggedIn(): Boolean = container.tokenStore.isLoggedIn

    /** After a sign-in (or a profile change): reload the user, the subscription and the counts. */
    fun onAuthenticated() {
        viewModelScope.launch {
            if (!isLoggedIn()) return@launch
            (container.authRepository.me() as? ApiResult.Success)?.let { user = it.data.user }
        }
        loadSubscription()
        refreshUnread()
    }

    fun loadSubscription() {
        viewModelScope.launch {
            subscription = if (!isLoggedIn()) null
            else (container.streamRepository.subscription() as? ApiResult.Success)?.data?.subscription ?: subscription
        }
    }

    fun refreshUnread() {
        viewModelScope.launch {
            if (!isLoggedIn()) {
                unreadCount = 0
                dmUnread = 0
                return@launch
            }
            (container.notificationRepository.summary() as? ApiResult.Success)?.let { unreadCount = it.data.unread_count }
            (container.directRepository.summary() as? ApiResult.Success)?.let { dmUnread = it.data.unread_count }
        }
    }

    /** The site the payment return page lives on: the same host as the API. */
    fun webBase(): String = container.appRepository.currentApiBase().trimEnd('/')

    /** Take over a conflict reported at sign-in (the other session stays until one is chosen). */
    fun consumeSessionConflict() {
        val pending = container.authRepository.pendingSessionConflict ?: return
        container.authRepository.pendingSessionConflict = null
        sessionConflict = pending
        sessionDisplaced = false
    }

    /** Keep the session on this device: the server ends the other one, and what failed meanwhile is read again. */
    fun keepThisDevice() {
        viewModelScope.launch {
            if (container.authRepository.keepThisDevice() is ApiResult.Success) {
                SessionSignals.clear()
                sessionConflict = null
                sessionDisplaced = false
                onAuthenticated()
            }
        }
    }

    fun dismissSessionConflict() {
        sessionConflict = null
    }

    fun logout() {
        SessionSignals.clear()
        sessionConflict = null
        sessionDisplaced = false
        viewModelScope.launch {
            container.authRepository.logout()
            user = null
            subscription = null
            unreadCount = 0
            dmUnread = 0
        }
    }
}
