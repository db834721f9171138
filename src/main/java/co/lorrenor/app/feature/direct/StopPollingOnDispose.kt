/*
 * Disposal result that stops the view model's polling when its effect leaves composition.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.runtime.DisposableEffectResult

internal class StopPollingOnDispose(
    private val vm: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.stopPolling()
    }
}
