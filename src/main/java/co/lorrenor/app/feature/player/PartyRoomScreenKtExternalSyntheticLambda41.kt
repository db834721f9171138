package co.lorrenor.app.feature.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import co.lorrenor.app.ui.PartyRoomViewModel

/**
 * Two-argument function taking a Composer and an Int. It forwards eleven held values, then both
 * arguments, to PartyRoomScreenKt.
 */
class `PartyRoomScreenKt$$ExternalSyntheticLambda41`(
    partyRoomViewModel: PartyRoomViewModel?,
    flag: Boolean,
    mutableState: MutableState<*>?,
    handler: Function1<*, *>?,
    action: Function0<*>?,
    action2: Function0<*>?,
    action3: Function0<*>?,
    action4: Function0<*>?,
    action5: Function0<*>?,
    action6: Function0<*>?,
    value: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Order matters: f$0 to f$10 are passed by position, so the six Function0 fields cannot be
     * swapped safely.
     */
    @JvmField val `f$0`: PartyRoomViewModel? = partyRoomViewModel
    @JvmField val `f$1`: Boolean = flag
    @JvmField val `f$2`: MutableState<*>? = mutableState
    @JvmField val `f$3`: Function1<*, *>? = handler
    @JvmField val `f$4`: Function0<*>? = action
    @JvmField val `f$5`: Function0<*>? = action2
    @JvmField val `f$6`: Function0<*>? = action3
    @JvmField val `f$7`: Function0<*>? = action4
    @JvmField val `f$8`: Function0<*>? = action5
    @JvmField val `f$9`: Function0<*>? = action6
    @JvmField val `f$10`: Int = value

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Arguments of the wrong type throw ClassCastException; nulls pass through.
        return PartyRoomScreenKt.`$r8$lambda$_EbWBAEtIsuXgNucnPZj7TTmfuc`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, obj as Composer?, obj2 as Int?)
    }
}
