/*
 * On dispose, sets PushForeground.openThread to 0 only if it still holds this thread, so a value
 * set since by another screen is kept.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.runtime.DisposableEffectResult
import co.lorrenor.app.feature.push.PushForeground

internal class ResetOpenThreadOnDispose(
    private val openThread: Int,
) : DisposableEffectResult {
    override fun dispose() {
        if (PushForeground.openThread == openThread) PushForeground.openThread = 0
    }
}
