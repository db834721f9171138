package co.lorrenor.app.data

/**
 * In-memory token holder.
 *
 * Every session carries a generation — a monotonic counter identifying one access/refresh
 * pair. A rotation may replace only the pair it started from, and an expiry may remove only
 * the session it observed, so a stale operation never overwrites or cancels a newer session.
 *
 * [onChange] fires after every mutation, including expiry.
 */
class SessionVault(
    private val onChange: (SignIn?) -> Unit = {},
) {
    private var generations = 0L
    @Volatile private var signIn: SignIn? = null
    private val lock = Any()

    // Unlocked read; @Volatile makes the latest write visible.
    fun current(): SignIn? = signIn

    fun start(access: String, refresh: String): SignIn = synchronized(lock) {
        // Incremented under the lock, so each start gets a new, larger generation.
        val fresh = SignIn(access, refresh, ++generations)
        set(fresh)
        fresh
    }

    fun end(): SignIn? = synchronized(lock) {
        val previous = signIn
        // Skips onChange when already signed out.
        if (previous != null) set(null)
        previous
    }

    /**
     * Compare-and-set: writes only while the installed pair still matches the pair the refresh
     * started from; otherwise the rotation is discarded.
     */
    fun rotate(from: String, access: String, refresh: String): Boolean = synchronized(lock) {
        val current = signIn ?: return false
        // A blank new access is refused. The copy keeps the generation, so a rotation never
        // changes it.
        if (current.access != from || access.isBlank()) return false
        // Empty refresh = "keep the current refresh token, rotate only the access".
        set(current.copy(access = access, refresh = refresh.ifBlank { current.refresh }))
        true
    }

    /** Compare-and-set: expires only the session whose access token is [from]. */
    fun expire(from: String): Boolean = synchronized(lock) {
        if (signIn?.access != from) return false
        set(null)
        true
    }

    private fun set(value: SignIn?) {
        signIn = value
        // Runs inside the caller's lock, so listeners see changes in order.
        onChange(value)
    }
}
