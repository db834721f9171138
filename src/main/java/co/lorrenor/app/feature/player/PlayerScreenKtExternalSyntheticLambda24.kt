package co.lorrenor.app.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import co.lorrenor.app.ui.PlayerViewModel

class PlayerScreenKtExternalSyntheticLambda24(private val model: PlayerViewModel, private val slug: String, private val visible: MutableState<*>, private val position: MutableIntState, private val duration: MutableIntState, private val quality: State<*>) :
  Function2<Int?, Int?, Any?> {
  /**
   * Either int may be null; both are passed unchanged to intPairBody with the captured model, slug
   * and states.
   */
  override fun invoke(obj: Int?, obj2: Int?): Any? {
    return intPairBody(model, slug, visible, position, duration, quality, obj, obj2)
  }
}
