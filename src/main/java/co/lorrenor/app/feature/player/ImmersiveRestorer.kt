package co.lorrenor.app.feature.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import co.lorrenor.app.designsystem.Immersive

/** Возвращает облик приложения по уходу с плеера: ориентацию, системные бары, яркость окна — к исходным. */
private class ImmersiveRestorer(private val immersive: Immersive, private val activity: Activity?) : DisposableEffectResult {
        override fun dispose() {
            // This flag is cleared even when there is no activity; the window settings below need
            // one.
            immersive.on = false
            activity?.let {
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowCompat.getInsetsController(it.window, it.window.decorView).show(WindowInsetsCompat.Type.systemBars())
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; the attributes are
                // reassigned so the window picks up the change.
                it.window.attributes = it.window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
            }
        }
    }
