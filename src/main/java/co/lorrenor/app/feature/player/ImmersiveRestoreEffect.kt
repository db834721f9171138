package co.lorrenor.app.feature.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import co.lorrenor.app.designsystem.Immersive

private class ImmersiveRestoreEffect(
    private val immersive: Immersive,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // The immersive flag is cleared even when no activity is available.
        immersive.on = false
        activity?.let { act ->
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(act.window, act.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            // Assigning attributes back applies the change; -1f lets the system control brightness
            // again.
            act.window.attributes = act.window.attributes.apply { screenBrightness = -1f }
        }
    }
}
