/*
 * Builds every screen's ViewModel from one shared AppContainer, so that ViewModelProvider can
 * create classes that have no no-argument constructor. The provider calls create with the
 * requested class, and the chain of checks picks the matching constructor and passes the same
 * container to it. If a ViewModel type is not listed here, create throws IllegalArgumentException,
 * so each new ViewModel needs its own branch.
 */
package co.lorrenor.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.feature.direct.ChatViewModel
import co.lorrenor.app.feature.direct.ThreadListViewModel
import co.lorrenor.app.feature.profile.UserProfileViewModel

/**
 * The container is public, so any code holding the factory can reach the same dependencies that
 * its ViewModels receive.
 */
class VMFactory(val container: AppContainer) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked because the when yields a common ViewModel supertype. A matching
     * isAssignableFrom branch means the built instance fits T at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // Checks run from top to bottom and the first hit wins. isAssignableFrom is also true when
        // modelClass is a supertype, so a request for plain ViewModel returns a SessionViewModel.
        modelClass.isAssignableFrom(SessionViewModel::class.java) -> SessionViewModel(container)
        modelClass.isAssignableFrom(HomeViewModel::class.java) -> HomeViewModel(container)
        modelClass.isAssignableFrom(SearchViewModel::class.java) -> SearchViewModel(container)
        modelClass.isAssignableFrom(MovieDetailViewModel::class.java) -> MovieDetailViewModel(container)
        modelClass.isAssignableFrom(PlayerViewModel::class.java) -> PlayerViewModel(container)
        modelClass.isAssignableFrom(AuthFlowViewModel::class.java) -> AuthFlowViewModel(container)
        modelClass.isAssignableFrom(NotificationsViewModel::class.java) -> NotificationsViewModel(container)
        modelClass.isAssignableFrom(SupportViewModel::class.java) -> SupportViewModel(container)
        modelClass.isAssignableFrom(DevicesViewModel::class.java) -> DevicesViewModel(container)
        modelClass.isAssignableFrom(DirectViewModel::class.java) -> DirectViewModel(container)
        modelClass.isAssignableFrom(ThreadListViewModel::class.java) -> ThreadListViewModel(container)
        modelClass.isAssignableFrom(ChatViewModel::class.java) -> ChatViewModel(container)
        modelClass.isAssignableFrom(UserProfileViewModel::class.java) -> UserProfileViewModel(container)
        modelClass.isAssignableFrom(PeopleViewModel::class.java) -> PeopleViewModel(container)
        modelClass.isAssignableFrom(MyProfileViewModel::class.java) -> MyProfileViewModel(container)
        modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(container)
        modelClass.isAssignableFrom(CatalogViewModel::class.java) -> CatalogViewModel(container)
        modelClass.isAssignableFrom(SubscriptionViewModel::class.java) -> SubscriptionViewModel(container)
        modelClass.isAssignableFrom(WalletViewModel::class.java) -> WalletViewModel(container)
        modelClass.isAssignableFrom(PartyInviteViewModel::class.java) -> PartyInviteViewModel(container)
        modelClass.isAssignableFrom(PartyLobbyViewModel::class.java) -> PartyLobbyViewModel(container)
        modelClass.isAssignableFrom(PartyInvitesViewModel::class.java) -> PartyInvitesViewModel(container)
        modelClass.isAssignableFrom(PartyHubViewModel::class.java) -> PartyHubViewModel(container)
        modelClass.isAssignableFrom(PartyRoomViewModel::class.java) -> PartyRoomViewModel(container)
        else -> throw IllegalArgumentException("Unknown ViewModel ${modelClass.name}")
    } as T
}
