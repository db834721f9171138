package co.lorrenor.app

import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Robolectric has no decoders; an H.264 one that copies its input lets ExoPlayer select and play the video.
 * Every test registers it under this one name: ExoPlayer keeps the decoder list it first found for the JVM.
 */
fun fakeVideoDecoder() {
    val name = "fake.avc.decoder"
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264) }
    val levels = listOf(1, 2, 8).map { p -> MediaCodecInfo.CodecProfileLevel().apply { profile = p; level = MediaCodecInfo.CodecProfileLevel.AVCLevel62 } }
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels.toTypedArray())
        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output -> output.put(input) })
}
