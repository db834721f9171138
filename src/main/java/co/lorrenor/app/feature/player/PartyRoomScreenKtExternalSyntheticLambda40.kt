package co.lorrenor.app.feature.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import co.lorrenor.app.ui.PartyRoomViewModel
import co.lorrenor.app.ui.PlayerUiState

/**
 * Two-argument function taking a Composer and an Int. It holds twenty-one values and hands them,
 * with both arguments, to PartyRoomScreenKt.
 */
class `PartyRoomScreenKt$$ExternalSyntheticLambda40`(
    exoPlayer: ExoPlayer?,
    ready: PlayerUiState.Ready?,
    playerSettings: PlayerSettings?,
    partySurfaceState: PartySurfaceState?,
    volumeBoost: VolumeBoost?,
    partyRoomViewModel: PartyRoomViewModel?,
    flag: Boolean,
    flag2: Boolean,
    mutableState: MutableState<*>?,
    action: Function0<*>?,
    action2: Function0<*>?,
    handler: Function1<*, *>?,
    action3: Function0<*>?,
    flag3: Boolean,
    text: String?,
    handler2: Function1<*, *>?,
    text2: String?,
    handler3: Function1<*, *>?,
    value: Int,
    value2: Int,
    value3: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The target receives f$0 to f$20 by position. Reordering or removing a field silently shifts
     * every later argument.
     */
    @JvmField val `f$0`: ExoPlayer? = exoPlayer
    @JvmField val `f$1`: PlayerUiState.Ready? = ready
    @JvmField val `f$2`: PlayerSettings? = playerSettings
    @JvmField val `f$3`: PartySurfaceState? = partySurfaceState
    @JvmField val `f$4`: VolumeBoost? = volumeBoost
    @JvmField val `f$5`: PartyRoomViewModel? = partyRoomViewModel
    @JvmField val `f$6`: Boolean = flag
    @JvmField val `f$7`: Boolean = flag2
    @JvmField val `f$8`: MutableState<*>? = mutableState
    @JvmField val `f$9`: Function0<*>? = action
    @JvmField val `f$10`: Function0<*>? = action2
    @JvmField val `f$11`: Function1<*, *>? = handler
    @JvmField val `f$12`: Function0<*>? = action3
    @JvmField val `f$13`: Boolean = flag3
    @JvmField val `f$14`: String? = text
    @JvmField val `f$15`: Function1<*, *>? = handler2
    @JvmField val `f$16`: String? = text2
    @JvmField val `f$17`: Function1<*, *>? = handler3
    /**
     * The three Int values come last among the held values, after the objects, flags and strings.
     */
    @JvmField val `f$18`: Int = value
    @JvmField val `f$19`: Int = value2
    @JvmField val `f$20`: Int = value3

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // A second argument that is not an Int or null throws ClassCastException, and so does a
        // non-Composer first argument.
        return PartyRoomScreenKt.`$r8$lambda$YvkEJ6X4f9VAVmn9pMBpfjLeGsY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, obj as Composer?, obj2 as Int?)
    }
}
