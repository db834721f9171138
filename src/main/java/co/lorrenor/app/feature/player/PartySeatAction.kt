package co.lorrenor.app.feature.player

import androidx.media3.exoplayer.ExoPlayer

import co.lorrenor.app.ui.PartyRoomViewModel

/** Runs the player surface's seat step with the captured host flag, room, surface state, player and settings. */
internal class PartySeatAction(
    private val isHost: Boolean,
    private val roomVm: PartyRoomViewModel,
    private val surface: PartySurfaceState,
    private val exo: ExoPlayer,
    private val settings: PlayerSettings,
) : Function0<Unit> {

    /**
     * The arguments are kept as fields, so the seat step can be passed around as a plain () ->
     * Unit callback.
     */
    override fun invoke() {
        seat(isHost, roomVm, surface, exo, settings)
    }
}
