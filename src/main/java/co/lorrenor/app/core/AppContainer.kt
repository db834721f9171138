package co.lorrenor.app.core

import android.content.Context
import co.lorrenor.app.data.AppRepository
import co.lorrenor.app.data.AuthRepository
import co.lorrenor.app.data.ContentRepository
import co.lorrenor.app.data.DirectRepository
import co.lorrenor.app.data.DomainResolver
import co.lorrenor.app.data.Network
import co.lorrenor.app.data.NotificationRepository
import co.lorrenor.app.data.ProfileRepository
import co.lorrenor.app.data.SnapshotStore
import co.lorrenor.app.data.StreamRepository
import co.lorrenor.app.data.SupportRepository
import co.lorrenor.app.data.TokenStore
import co.lorrenor.app.data.WalletRepository
import co.lorrenor.app.data.WatchPartyRepository
import co.lorrenor.app.feature.offline.OfflineEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's one set of shared objects, built once by [co.lorrenor.app.LorreNorApp]: the token
 * store, the API client on the resolver's bases with the session attached, the repositories, the
 * snapshot cache and a scope for work that outlives a screen.
 */
class AppContainer(context: Context) {
    private val app = context.applicationContext

    /** Work that must finish after the screen that started it is gone. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val tokenStore = TokenStore(app)

    /** The API bases; starts from the `lorrenor.api.base` setting. */
    val resolver = DomainResolver()

    private val api = Network.api(resolver, Network.client(resolver, tokenStore))

    val snapshots = SnapshotStore(File(app.cacheDir, "snapshots"), SNAPSHOT_VERSION, scope = appScope)

    val authRepository = AuthRepository(api, tokenStore)
    val profileRepository = ProfileRepository(api)
    val contentRepository = ContentRepository(api)
    val directRepository = DirectRepository(api)
    val notificationRepository = NotificationRepository(api)
    val walletRepository = WalletRepository(api)
    val watchPartyRepository = WatchPartyRepository(api, tokenStore)
    val supportRepository = SupportRepository(api)
    val streamRepository = StreamRepository(api, tokenStore)
    val appRepository = AppRepository(api, resolver)

    /** Downloads for watching offline; built on first use. */
    val offline: OfflineEngine by lazy { OfflineEngine(app, api, appScope) }

    init {
        // A sign-in, sign-out or expiry drops the last account's cached screens.
        tokenStore.onAccountChange = { snapshots.wipe() }
    }

    private companion object {
        const val SNAPSHOT_VERSION = 1L
    }
}
