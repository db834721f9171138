package co.lorrenor.app.feature.player

import android.media.AudioManager

import androidx.media3.exoplayer.ExoPlayer

/**
 * Exposes volumeLevel as a callback that reads from the boost, the system audio and the player
 * together.
 */
internal class VolumeLevelFunction(private val boost: VolumeBoost, private val audio: AudioManager, private val exo: ExoPlayer) : Function0<Float> {
    override fun invoke(): Float = volumeLevel(boost, audio, exo)
}
