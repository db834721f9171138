package co.lorrenor.app.feature.player

internal class PlayerSurfaceCycleVideoFitAction(
    private val settings: PlayerSettings,
    private val onSettingsChange: (PlayerSettings) -> Unit,
    private val gfx: GestureFx,
) : () -> Unit {
    /**
     * Cycles from the settings captured here, so it needs rebuilding when settings change.
     */
    override fun invoke() {
        cycleVideoFit(settings, onSettingsChange, gfx)
    }
}
