package co.lorrenor.app.feature.player

import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory

class PlayerScreenKtExternalSyntheticLambda32(private val factory: VMFactory, private val model: SessionViewModel, private val sessionId: String, private val selectedIndex: Int, private val count: Int, private val title: String, private val onAction6: () -> Unit, private val onAction7: () -> Unit, private val onAction8: () -> Unit, private val onAction9: () -> Unit, private val onValue10: (Any?) -> Unit, private val onValue11: (Any?) -> Unit, private val onPair12: (Any?, Any?) -> Unit, private val onAction13: () -> Unit, private val onAction14: () -> Unit, private val onAction15: () -> Unit, private val onAction16: () -> Unit, private val onValue17: (Any?) -> Unit, private val onAction18: () -> Unit, private val value19: Int, private val value20: Int, private val value21: Int) :
  Function2<androidx.compose.runtime.Composer, Int?, Any?> {
  /**
   * Forwards the captured view model, session data and callbacks to playerSectionBody in
   * constructor order, adding the composer and the int argument last. Callbacks of the same type
   * can be swapped without a compile error.
   */
  override fun invoke(kComposer: androidx.compose.runtime.Composer, i: Int?): Any? {
    return playerSectionBody(factory, model, sessionId, selectedIndex, count, title, onAction6, onAction7, onAction8, onAction9, onValue10, onValue11, onPair12, onAction13, onAction14, onAction15, onAction16, onValue17, onAction18, value19, value20, value21, kComposer, i)
  }
}
