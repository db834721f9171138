package co.lorrenor.app.feature.detail

import androidx.compose.runtime.MutableState

import co.lorrenor.app.data.FriendItem
import co.lorrenor.app.ui.MovieDetailViewModel

/**
 * Marks this friend busy before sending. The message is trimmed, so whitespace-only text goes out
 * empty.
 */
internal fun movieDetailActRecommendSendAction(friend: FriendItem, vm: MovieDetailViewModel, busyId: MutableState<Int>, msg: MutableState<String>, status: MutableState<Pair<Boolean, String>?>): () -> Unit = {
    busyId.value = friend.id
    vm.sendRecommend(friend.id, msg.value.trim(), RecommendSendCallback(busyId, status))
}
