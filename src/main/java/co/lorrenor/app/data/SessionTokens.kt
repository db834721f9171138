package co.lorrenor.app.data

/**
 * What the token holder exposes: `current` identifies a generation; `rotate` and
 * `expire` are compare-and-set against the access token they started from.
 */
interface SessionTokens {
    fun current(): SignIn?
    fun rotate(from: String, access: String, refresh: String): Boolean
    /**
     * Returns false and changes nothing when the installed access token no longer equals from.
     */
    fun expire(from: String): Boolean
    /** Per-install device UUID. */
    val deviceUuid: String
}
