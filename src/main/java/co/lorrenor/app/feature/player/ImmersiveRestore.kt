package co.lorrenor.app.feature.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import co.lorrenor.app.designsystem.Immersive

/**
 * Compose [DisposableEffect][androidx.compose.runtime.DisposableEffect]
 * onDispose: restores system bars and unlocks orientation.
 */
internal class ImmersiveRestore(
    private val immersive: Immersive,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        immersive.setOn(false)
        activity?.let { act ->
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // System bars are shown explicitly here, and a null activity skips both steps.
            WindowCompat.getInsetsController(act.window, act.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
