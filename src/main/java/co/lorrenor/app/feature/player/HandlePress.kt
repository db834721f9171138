package co.lorrenor.app.feature.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Trata o press do detectTapGestures: inicia o hold timer (arme da legenda
 * ou 2x) e, ao soltar, cancela o timer e desliga o 2x se ele estava ativo.
 *
 * @param holdJob referência ao job do hold timer em andamento
 */
internal suspend fun PressGestureScope.handlePress(
    offset: Offset,
    scope: CoroutineScope,
    subtitles: SubtitleGestures?,
    fx: GestureFx,
    holdJob: Ref.ObjectRef<Job?>,
    seekEnabled: Boolean,
    onHold2x: (Boolean) -> Unit,
) {
    // The hit test runs once at press time, so later finger movement never changes which branch
    // the timer takes.
    val onSubtitle = subtitles != null && fx.subtitleHit(offset, SUBTITLE_SLOP.toPx())
    holdJob.element = scope.launch {
        runHoldDelayed(onSubtitle, subtitles, seekEnabled, fx, onHold2x)
    }
    tryAwaitRelease()
    // Soltar (ou cancelar) o dedo encerra o hold timer.
    holdJob.element?.cancel()
    // Only the 2x is undone here, so an armed subtitle stays armed for trackSubtitleGesture to
    // commit.
    if (fx.speed2x) { fx.speed2x = false; onHold2x(false) }
}
