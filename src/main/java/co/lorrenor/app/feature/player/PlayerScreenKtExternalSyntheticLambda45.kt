package co.lorrenor.app.feature.player

import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer

import co.lorrenor.app.ui.PlayerUiState

/**
 * Every captured value goes to playerControlsBody in constructor order, then the composer and the
 * int argument. Many parameters share a type, so a reordering here that is not matched in
 * playerControlsBody passes callbacks or flags into the wrong slots without a compile error.
 */
class PlayerScreenKtExternalSyntheticLambda45(private val player: ExoPlayer, private val ready: PlayerUiState.Ready, private val boost: VolumeBoost, private val recovery: PlaybackRecovery, private val settings: PlayerSettings, private val tracks: List<*>, private val option: QualityOption, private val onValue1: (Any?) -> Unit, private val flag1: Boolean, private val onAction1: () -> Unit, private val onAction2: () -> Unit, private val onValue2: (Any?) -> Unit, private val onAction3: () -> Unit, private val flag2: Boolean, private val label: String, private val onValue3: (Any?) -> Unit, private val onValue4: (Any?) -> Unit, private val flag3: Boolean, private val onAction4: () -> Unit, private val onAction5: () -> Unit, private val onValue5: (Any?) -> Unit, private val count: Int, private val onValue6: (Any?) -> Unit, private val number1: Int, private val number2: Int, private val number3: Int, private val number4: Int) :
  Function2<Composer, Int?, Any?> {
  override fun invoke(kComposer: Composer, i: Int?): Any? {
    return playerControlsBody(player, ready, boost, recovery, settings, tracks, option, onValue1, flag1, onAction1, onAction2, onValue2, onAction3, flag2, label, onValue3, onValue4, flag3, onAction4, onAction5, onValue5, count, onValue6, number1, number2, number3, number4, kComposer, i)
  }
}
