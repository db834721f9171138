/*
 * A pointer-input block that, when enabled, detects taps and hands each press to
 * springPressTapAction with the shared pressed flag and the click-callback state.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private class SpringPressGestureBlock(
    private val enabled: Boolean,
    private val pressed: MutableState<Boolean>,
    private val currentOnClick: State<() -> Unit>,
) : suspend PointerInputScope.() -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // When disabled, the block returns at once, so no tap detection starts.
        if (!enabled) return
        scope.detectTapGestures(onPress = springPressTapAction(pressed, currentOnClick))
    }
}
