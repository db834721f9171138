package co.lorrenor.app.feature.party

import androidx.compose.runtime.Composable

import co.lorrenor.app.ui.PartyInviteViewModel

/**
 * Delegates entirely to WatchingNowBlock and adds no layout of its own.
 */
@Composable
internal fun PartyInviteWatchingNow(vm: PartyInviteViewModel) {
    WatchingNowBlock(vm)
}
