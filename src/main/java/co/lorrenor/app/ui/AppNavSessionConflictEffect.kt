package co.lorrenor.app.ui

import kotlinx.coroutines.CoroutineScope

// Clears a pending session conflict once the user is logged in.
internal class AppNavSessionConflictEffect(
    private val session: SessionViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When the user is not logged in, the pending conflict is left as is for a later run.
        if (session.isLoggedIn()) {
            session.consumeSessionConflict()
        }
    }
}
