package co.lorrenor.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import co.lorrenor.app.designsystem.FpBackButton

internal class UserProfileBodyBackButton(
    private val onBack: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // Reuse the previous output when the low two bits equal 2 and the composer is skipping.
        // The early return comes before traceEventStart, which keeps trace calls balanced.
        if (i and 0x3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1000025031,i,-1,"co.lorrenor.app.feature.profile.UserProfileBody.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:240)")
        }
        val button: @Composable () -> Unit = { FpBackButton(onBack, Modifier, true) }
        // A composable lambda is a (Composer, Int) -> Unit at runtime; run it in this composer.
        @Suppress("UNCHECKED_CAST")
        val buttonCall = button as (Composer, Int) -> Unit
        // Runs the back button inside this composer's current group instead of a separate
        // composition.
        buttonCall(composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
