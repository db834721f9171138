package co.lorrenor.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The one DataStore file behind TokenStore.
private val Context.dataStore by preferencesDataStore(name = "session")

// Persists the access/refresh token pair, a stable device UUID and the theme
// mode in DataStore, and keeps the live session in a SessionVault.
class TokenStore(private val context: Context) : SessionTokens {
    /**
     * Generation of the current session (0 = logged out, non-zero = logged in).
     * Compose's `key()` only needs to detect *change* across recomposition, so
     * this is enough to invalidate screen state on logout→login, while
     * [isLoggedIn] is its Boolean projection for non-Compose callers.
     *
     * Always mutated *after* [vault] itself has already changed, by the
     * callback the vault is constructed with.
     */
    var sessionKey by mutableLongStateOf(0L)
        private set

    // The stable per-install UUID, minted on first load when none is stored.
    override val deviceUuid: String get() = device

    // Convenient alias for [sessionKey] != 0.
    val isLoggedIn: Boolean get() = sessionKey != 0L

    // Null when there is no session.
    val accessToken: String? get() = vault.current()?.access

    // The full live session, as the vault holds it, so access and refresh
    // always come from the same session.
    override fun current(): SignIn? = vault.current()

    /**
     * Holds the in-memory token pair. Its callback keeps [sessionKey] in step
     * with every change.
     */
    private val vault = SessionVault { signIn ->
        // Bumped from inside the mutation itself, not by an observer watching
        // `sessionKey` afterward. Every way the access token changes here —
        // restore, login, logout, a succeeded rotation, an accepted expire —
        // funnels through vault, so every way it can change fans out here with it.
        sessionKey = signIn?.generation ?: 0L
    }

    @Volatile
    private var loaded = false

    // Notified when the signed-in account changes (save, clear, expire), before
    // the change is persisted. @Volatile: it is set by one thread and read on
    // whichever thread makes the change.
    @Volatile
    var onAccountChange: (() -> Unit)? = null

    /**
     * Holds no UUID until load() has run.
     */
    @Volatile
    private var device: String = ""

    // The theme mode; "dark" until a saved value is loaded.
    @Volatile var themeMode: String = "dark"
        private set

    /**
     * Serializes [load]'s own check-then-act (has it run yet?), not anything
     * about the token itself. It prevents two concurrent callers from both
     * deciding "not loaded yet" and both running the first-load work
     * (DataStore read, UUID mint).
     */
    private val loadLock = Mutex()

    suspend fun load() = loadLock.withLock {
        // Later calls return here without rereading DataStore, even if storage changed since the
        // first load.
        if (loaded) return@withLock
        readSaved()
        // Set only after readSaved() returns, so a read or UUID write that throws leaves load()
        // able to run again on the next call.
        loaded = true
    }

    /**
     * Restores the saved session when an access token is stored (a missing
     * refresh token is taken as empty), the theme mode, and the device UUID,
     * minting and saving a new UUID when none is stored.
     */
    private suspend fun readSaved() {
        val prefs = context.dataStore.data.first()
        val access = prefs[ACCESS]
        if (!access.isNullOrBlank()) {
            // A refresh token stored without an access token restores no session.
            vault.start(access, prefs[REFRESH] ?: "")
        }
        themeMode = prefs[THEME] ?: "dark"
        // The edit runs before the assignment, so if saving the minted UUID throws, device keeps
        // its old value and the next load may mint a different UUID.
        device = prefs[DEVICE] ?: UUID.randomUUID().toString().also { minted ->
            context.dataStore.edit { it[DEVICE] = minted }
        }
    }

    // Updates the in-memory value and persists it right away.
    suspend fun setThemeMode(mode: String) {
        // Memory changes first, so the new mode is in effect even if the write below throws.
        themeMode = mode
        context.dataStore.edit { it[THEME] = mode }
    }

    // A blank access token means "log out": clears both the in-memory vault and
    // the persisted keys.
    //
    // Persist failures are not swallowed: they are delivered to the caller. The
    // vault itself always changes, whether or not the write succeeds.
    suspend fun saveTokens(access: String, refresh: String) {
        if (access.isBlank()) {
            // The refresh argument is ignored on this path; only ending the session matters.
            vault.end()
        } else {
            vault.start(access, refresh)
        }
        // Listeners are told before the write, so they have already been notified even when
        // persist() below throws.
        accountChanged()
        persist()
    }

    suspend fun clear() {
        vault.end()
        accountChanged()
        persist()
    }

    // --- SessionTokens: the synchronous surface ----------------------------------

    // Synchronous, so callers that cannot suspend can use it. Storage is written
    // right here (see persistNow()), so an accepted rotation survives a restart.
    override fun rotate(from: String, access: String, refresh: String): Boolean {
        // Storage is written only when the vault accepts the rotation; a rejected one leaves the
        // stored pair untouched.
        val took = vault.rotate(from, access, refresh)
        if (took) persistNow()
        return took
    }

    override fun expire(from: String): Boolean {
        val ended = vault.expire(from)
        if (ended) {
            // Notify listeners of the ended session, then persist it.
            accountChanged()
            persistNow()
        }
        return ended
    }

    private fun accountChanged() {
        // A failing listener must not break the caller's token handling.
        runCatching { onAccountChange?.invoke() }
    }

    /**
     * Writes the pair as the vault holds it right now, removing both keys when
     * there is no session. Reading the vault instead of taking a value handed in
     * means callers reporting in either order still leave storage matching
     * memory.
     */
    private suspend fun persist() {
        // The vault is read inside the edit block, so the stored pair is whatever session is
        // current when the write runs, not when persist() was called.
        context.dataStore.edit { prefs ->
            val session = vault.current()
            if (session == null) {
                prefs.remove(ACCESS)
                prefs.remove(REFRESH)
            } else {
                prefs[ACCESS] = session.access
                prefs[REFRESH] = session.refresh
            }
        }
    }

    // runBlocking because the callers of rotate()/expire() are synchronous and
    // cannot suspend. Write failures are swallowed.
    private fun persistNow() {
        runCatching {
            // Blocks the calling thread until the DataStore write completes.
            runBlocking { persist() }
        }
    }

    private companion object {
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val DEVICE = stringPreferencesKey("device_uuid")
        val THEME = stringPreferencesKey("theme_mode")
    }
}
