package co.lorrenor.app.feature.player

/**
 * The slice of the player surface that the recovery logic touches.
 */
interface RecoverablePlayer {
    val failed: Boolean
    val playWhenReady: Boolean
    fun prepare()
    fun play()
    fun pause()
}
