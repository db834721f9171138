/*
 * Holds the arguments for offlineAction and passes them along unchanged when invoked with no
 * arguments, so the call can be handed around as a plain function.
 */
package co.lorrenor.app.feature.player

import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.feature.offline.OfflineFlow

class PlayerScreenKtExternalSyntheticLambda8(private val flow: OfflineFlow, private val detail: MovieDetail, private val position: Int, private val duration: Int, private val title: String, private val offline: Boolean) :
  Function0<Any?> {
  override fun invoke(): Any? {
    return offlineAction(flow, detail, position, duration, title, offline)
  }
}
