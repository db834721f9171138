/*
 * Shows the auth screen as a destination; on completion it notifies the session, then pops one
 * back-stack entry to return to the screen below.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.ui.auth.AuthFlowScreen

/**
 * Auth flow — pop back to the previous screen on success.
 */
class AuthFlowPopBack(
    private val factory: VMFactory,
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembered per session and nav, so recomposition reuses one callback.
        val onDone: () -> Unit = remember(session, nav) {
            { session.onAuthenticated(); nav.popBackStack() }
        }
        AuthFlowScreen(factory, onDone)
    }
}
