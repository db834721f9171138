package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.web.WebScreen

// Payment web destination; leaving the page reopens the subscription sheet and polls the payment by its ref.
internal class AppNavPaymentWebRoute(
    private val nav: NavHostController,
    private val subVm: SubscriptionViewModel,
    private val session: SessionViewModel,
    private val subSheetState: MutableState<Boolean>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1048831328,
                changed,
                -1,
                "co.lorrenor.app.ui.LorreNorApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:624)"
            )
        }
        // A missing ref becomes an empty string, and that empty string is still passed to
        // startPolling.
        val ref = it.arguments?.getString("ref") ?: ""
        composer.startReplaceGroup(1800590034)
        // The non-short-circuit or makes every changed call run on every pass, so each key is
        // recorded each time; with || a true first key would skip the rest and shift the slots.
        val finishInvalid =
            composer.changedInstance(nav) or
            composer.changedInstance(subVm) or
            composer.changed(ref) or
            composer.changedInstance(session)
        val rememberedFinish = composer.rememberedValue()
        val onFinish = if (finishInvalid || rememberedFinish == Composer.Empty) {
            // The web page is popped first, then the sheet is reopened, then polling starts;
            // loadSubscription is handed over as a callback rather than called here.
            val finishAction: () -> Unit = {
                nav.popBackStack()
                subSheetState.value = true
                subVm.startPolling(ref, { session.loadSubscription() })
            }
            composer.updateRememberedValue(finishAction)
            finishAction
        } else {
            rememberedFinish as Function0<Unit>
        }
        composer.endReplaceGroup()
        // The same onFinish is used for both callbacks, so either exit runs the same sequence. A
        // missing url becomes an empty string.
        WebScreen(
            it.arguments?.getString("url") ?: "",
            "پرداخت امن",
            session.webBase() + "/subscription/payment/return",
            onFinish,
            onFinish,
            composer,
            48,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
