/*
 * Shows the auth screen as a destination; on completion it notifies the session, then pops every
 * entry above "home", keeping home itself on the stack.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.ui.auth.AuthFlowScreen

/** Auth flow — on success, pop the back stack down to Home. */
class AuthFlowToHome(
    private val factory: VMFactory,
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onDone: () -> Unit = remember(session, nav) {
            { session.onAuthenticated(); nav.popBackStack("home", inclusive = false) }
        }
        AuthFlowScreen(factory, onDone)
    }
}
