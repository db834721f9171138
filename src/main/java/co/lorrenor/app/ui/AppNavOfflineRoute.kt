package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.player.OfflinePlayerScreen

// Offline player destination; switching titles or opening downloads replaces the current entry.
internal class AppNavOfflineRoute(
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
                1622201930,
                changed,
                -1,
                "co.lorrenor.app.ui.LorreNorApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:384)"
            )
        }
        // A missing id becomes an empty string.
        val id = it.arguments?.getString("id") ?: ""
        composer.startReplaceGroup(1800090700)
        val backInvalid =
            composer.changedInstance(nav)
        val rememberedBack = composer.rememberedValue()
        val onBack = if (backInvalid || rememberedBack == Composer.Empty) {
            // The Boolean returned by popBackStack is discarded.
            val backAction: () -> Unit = { nav.popBackStack(); Unit }
            composer.updateRememberedValue(backAction)
            backAction
        } else {
            rememberedBack as Function0<Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800095986)
        val otherInvalid =
            composer.changedInstance(nav)
        val rememberedOther = composer.rememberedValue()
        val onOpenOther = if (otherInvalid || rememberedOther == Composer.Empty) {
            val otherAction: (String) -> Unit =
                { other: String ->
                    nav.navigate("offline/$other") { popUpTo("offline/{id}") { inclusive = true } }
                    Unit
                }
            composer.updateRememberedValue(otherAction)
            otherAction
        } else {
            rememberedOther as Function1<String, Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800100449)
        val downloadsInvalid =
            composer.changedInstance(nav)
        val rememberedDownloads = composer.rememberedValue()
        val onOpenDownloads = if (downloadsInvalid || rememberedDownloads == Composer.Empty) {
            val downloadsAction: () -> Unit =
                { nav.navigate("downloads") { popUpTo("downloads") { inclusive = true } } }
            composer.updateRememberedValue(downloadsAction)
            downloadsAction
        } else {
            rememberedDownloads as Function0<Unit>
        }
        composer.endReplaceGroup()
        OfflinePlayerScreen(
            id,
            onBack,
            onOpenOther,
            onOpenDownloads,
            composer,
            0,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
