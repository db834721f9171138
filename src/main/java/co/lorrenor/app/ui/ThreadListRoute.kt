/*
 * Shows the direct-message thread list, turning a thread tap into a chat route and the people
 * action into the people route through callbacks remembered on nav.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.direct.ThreadListScreen

/** Direct-messages thread list. */
class ThreadListRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Room 12, user 7 and "alex" give "chat/12/7/alex".
        val onChat = remember(nav) {
            { roomId: Int, userId: Int, username: String ->
                nav.navigate("chat/$roomId/$userId/$username")
            }
        }
        val onPeople = remember(nav) { { nav.navigate("people") } }
        ThreadListScreen(factory, onChat, onPeople)
    }
}
