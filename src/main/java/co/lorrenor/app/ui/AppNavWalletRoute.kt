package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.wallet.WalletScreen

// Wallet destination; the login and back callbacks are cached in the composer until nav changes.
internal class AppNavWalletRoute(
    private val factory: VMFactory,
    private val session: SessionViewModel,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1182535391,
                changed,
                -1,
                "co.lorrenor.app.ui.LorreNorApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:615)"
            )
        }
        // The slot position identifies each cached callback, so the login group must stay ahead of
        // the back group.
        composer.startReplaceGroup(1800569519)
        val loginInvalid =
            composer.changedInstance(nav)
        val rememberedLogin = composer.rememberedValue()
        // This is rebuilt only on first composition or when nav is a different instance.
        val onLogin = if (loginInvalid || rememberedLogin == Composer.Empty) {
            val loginAction: () -> Unit = { nav.navigate("login") }
            composer.updateRememberedValue(loginAction)
            loginAction
        } else {
            rememberedLogin as Function0<Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800570668)
        val backInvalid =
            composer.changedInstance(nav)
        val rememberedBack = composer.rememberedValue()
        val onBack = if (backInvalid || rememberedBack == Composer.Empty) {
            val backAction: () -> Unit = { nav.popBackStack() }
            composer.updateRememberedValue(backAction)
            backAction
        } else {
            rememberedBack as Function0<Unit>
        }
        composer.endReplaceGroup()
        // The flags in the last argument are packed per parameter: VMFactory's sit in the low bits
        // and SessionViewModel's are shifted by 3 into the second parameter's slot.
        WalletScreen(
            factory,
            session,
            onLogin,
            onBack,
            composer,
            VMFactory.`$stable` or (SessionViewModel.`$stable` shl 3)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
