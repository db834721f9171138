package co.lorrenor.app.feature.player

import android.media.AudioManager

import androidx.media3.exoplayer.ExoPlayer

/**
 * Exposes setVolumeLevel as a one-argument callback over the same boost, audio and player.
 */
internal class SetVolumeLevelFunction(private val boost: VolumeBoost, private val audio: AudioManager, private val exo: ExoPlayer) : Function1<Float, Unit> {
    override fun invoke(level: Float) { setVolumeLevel(boost, audio, exo, level) }
}
