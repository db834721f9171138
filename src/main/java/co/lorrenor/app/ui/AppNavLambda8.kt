package co.lorrenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.lorrenor.app.data.NotificationTarget

/**
 * Forwards a tapped notification target to onNotificationTarget with the captured navigation, view
 * models, both states and context, and returns that call's result.
 */
internal class AppNavLambda8(
    private val navController: NavHostController,
    private val subscriptionViewModel: SubscriptionViewModel,
    private val state: MutableState<*>,
    private val secondState: MutableState<*>,
    private val sessionViewModel: SessionViewModel,
    private val context: Context,
) : Function1<NotificationTarget, Any?> {
    override fun invoke(target: NotificationTarget): Any? = onNotificationTarget(
        navController, subscriptionViewModel, state, secondState,
        sessionViewModel, context, target
    )
}
