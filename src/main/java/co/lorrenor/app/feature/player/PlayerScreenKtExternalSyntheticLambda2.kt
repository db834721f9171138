package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenKtExternalSyntheticLambda2(private val player: ExoPlayer, private val playing: MutableState<*>, private val recovery: PlaybackRecovery, private val loading: MutableState<*>, private val error: MutableState<*>, private val retries: MutableIntState, private val surface: MutableState<*>) :
  Function1<DisposableEffectScope, Any?> {
  /**
   * Passes the effect scope to disposableEffectBody along with the player, recovery and state
   * holders, which are handed over as holders rather than values.
   */
  override fun invoke(disposableEffectScope: DisposableEffectScope): Any? {
    return disposableEffectBody(player, playing, recovery, loading, error, retries, surface, disposableEffectScope)
  }
}
