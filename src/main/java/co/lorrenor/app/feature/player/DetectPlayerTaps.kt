package co.lorrenor.app.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

/**
 * Gestos de toque do player: duplo toque faz seek para frente/trás conforme
 * o lado, o press cuida do hold (2x / arme da legenda) e o toque simples
 * vai para onTapCenter no meio ou onTapAround fora dele.
 *
 * @param positionMs leitura da posição atual no momento do gesto
 * @param onTapAround toque fora da área central
 * @param onTapCenter toque na área central (raio CENTER_RADIUS_MIN)
 * @see handlePress @see runHoldDelayed
 */
internal suspend fun PointerInputScope.detectPlayerTaps(
    seekEnabled: Boolean,
    skipSeconds: () -> Int,
    fx: GestureFx,
    durationMs: () -> Long,
    onSeekTo: (Long) -> Unit,
    positionMs: () -> Long,
    subtitles: SubtitleGestures?,
    onHold2x: (Boolean) -> Unit,
    onTapCenter: () -> Unit,
    onTapAround: () -> Unit,
) = coroutineScope {
    // Job do hold timer do press atual.
    val holdJob = Ref.ObjectRef<Job?>()
    // Hold jobs are launched in this scope, so ending gesture detection also cancels a pending
    // hold timer.
    detectTapGestures(
        onDoubleTap = { off ->
            if (seekEnabled) {
                // A double tap exactly on the midline counts as backward.
                val forward = off.x > size.width / 2f
                // Lê no momento do gesto.
                val skip = skipSeconds()
                fx.burst(forward, skip)
                val d = durationMs()
                // For example, position 5000 ms with a 10 s backward skip gives -5000, which is
                // clamped to 0. When the duration is unknown (d <= 0), only the lower bound
                // applies.
                onSeekTo(
                    (positionMs() + (if (forward) skip else -skip) * 1000L)
                        .coerceIn(0L, if (d > 0) d else Long.MAX_VALUE),
                )
            }
        },
        onPress = { off -> handlePress(off, this@coroutineScope, subtitles, fx, holdJob, seekEnabled, onHold2x) },
        onTap = { off ->
            if (!isCenterTap(off, size.width.toFloat(), size.height.toFloat(), CENTER_RADIUS_MIN.toPx())) {
                onTapAround()
            } else {
                onTapCenter()
            }
        },
    )
}
