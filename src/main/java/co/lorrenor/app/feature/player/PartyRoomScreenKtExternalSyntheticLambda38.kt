package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import co.lorrenor.app.ui.PartyRoomViewModel

/**
 * Function over a DisposableEffectScope. It holds a player, a flag, a view model and four state
 * holders, and hands them with the scope to PartyRoomScreenKt.
 */
class `PartyRoomScreenKt$$ExternalSyntheticLambda38`(
    exoPlayer: ExoPlayer?,
    flag: Boolean,
    partyRoomViewModel: PartyRoomViewModel?,
    mutableState: MutableState<*>?,
    mutableState2: MutableState<*>?,
    mutableLongState: MutableLongState?,
    mutableIntState: MutableIntState?
) : Function1<Any?, Any?> {
    /**
     * The fields must stay in constructor order, because invoke passes them by position.
     */
    @JvmField val `f$0`: ExoPlayer? = exoPlayer
    @JvmField val `f$1`: Boolean = flag
    @JvmField val `f$2`: PartyRoomViewModel? = partyRoomViewModel
    @JvmField val `f$3`: MutableState<*>? = mutableState
    @JvmField val `f$4`: MutableState<*>? = mutableState2
    @JvmField val `f$5`: MutableLongState? = mutableLongState
    @JvmField val `f$6`: MutableIntState? = mutableIntState

    override fun invoke(obj: Any?): Any? {
        // A null argument passes through the cast; any other non-scope value throws
        // ClassCastException.
        return PartyRoomScreenKt.`$r8$lambda$njRi_Vosz2ykUKPVMJhBFNSYltY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, obj as DisposableEffectScope?)
    }
}
