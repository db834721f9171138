/*
 * Builds a send handler that marks the friend busy, sends the trimmed message, then resets busyId
 * to 0 and stores the success flag with its message.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.runtime.MutableState

import co.lorrenor.app.data.FriendItem
import co.lorrenor.app.ui.MovieDetailViewModel

internal fun movieDetailActRecommendSendAction(friend: FriendItem, vm: MovieDetailViewModel, busyId: MutableState<Int>, msg: MutableState<String>, status: MutableState<Pair<Boolean, String>?>): () -> Unit = {
    busyId.value = friend.id
    vm.sendRecommend(friend.id, msg.value.trim()) { ok, m ->
        busyId.value = 0
        status.value = ok to m
    }
}
