package co.lorrenor.app.feature.player

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose [DisposableEffect][androidx.compose.runtime.DisposableEffect]
 * onDispose: clears keep-screen-on.
 */
internal class KeepScreenOnRelease(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Without clearing this flag the screen stays awake after playback ends; a null window
        // skips it.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
