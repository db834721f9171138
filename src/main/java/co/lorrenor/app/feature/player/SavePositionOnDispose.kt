package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import co.lorrenor.app.feature.offline.OfflineEngine
import co.lorrenor.app.feature.offline.SavedTitle

/** Сохраняет позицию просмотра и освобождает плеер по уходу со страницы. */
private class SavePositionOnDispose(scope: DisposableEffectScope, private val exo: ExoPlayer, private val engine: OfflineEngine, private val saved: SavedTitle) : DisposableEffectResult {
        override fun dispose() {
            // A failed save must not stop the release below, or the player would stay alive.
            runCatching { engine.savePosition(saved.id, exo.currentPosition, exo.duration) }
            // Release comes last because the save reads the position and duration from the player.
            exo.release()
        }
    }
