package co.lorrenor.app.feature.player

/**
 * Ensures the session is still valid (renewing it when [renew] is true).
 */
interface SessionKeeper {
    suspend fun ensureSession(renew: Boolean): Boolean
}
