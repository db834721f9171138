package co.lorrenor.app.feature.player

import kotlinx.coroutines.delay

/**
 * Corpo do hold timer: sobre a legenda, após 600 ms arma o modo de ajuste;
 * fora dela, após 520 ms liga o 2x. Cancelar o job antes disso impede
 * tanto o arme quanto o 2x.
 *
 * @param subtitles handles de legenda; sem eles o arme não acontece
 */
internal suspend fun runHoldDelayed(
    onSubtitle: Boolean,
    subtitles: SubtitleGestures?,
    seekEnabled: Boolean,
    fx: GestureFx,
    onHold2x: (Boolean) -> Unit,
) {
    if (!onSubtitle) {
        // Off the subtitle the 2x turns on after 520 ms, which is sooner than the 600 ms wait to
        // arm the subtitle.
        delay(520L)
        // With seek disabled the wait still passes but nothing turns on.
        if (seekEnabled) {
            fx.speed2x = true
            onHold2x(true)
        }
        return
    }
    delay(600L)
    subtitles?.let {
        // The adjustment mode is armed from the current size and bottom before onArm runs.
        fx.armSubtitle(it.size(), it.bottom())
        it.onArm()
    }
}
