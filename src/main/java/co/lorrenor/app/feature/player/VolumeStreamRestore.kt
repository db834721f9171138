package co.lorrenor.app.feature.player

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

class VolumeStreamRestore(private val prevInlined: Int?, private val gestureActivityInlined: Activity?) : DisposableEffectResult {
    override fun dispose() {
        val prev = prevInlined
        // Nothing is restored when no previous stream was recorded or there is no activity.
        if (prev != null) { gestureActivityInlined?.volumeControlStream = prev }
    }
}
