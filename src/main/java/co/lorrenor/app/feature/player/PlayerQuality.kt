package co.lorrenor.app.feature.player

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import co.lorrenor.app.data.Variant
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * The quality picker. A picked quality is applied as a video track override
 * (or a height restriction) on the running player rather than by swapping sources.
 */
object PlayerQuality {

    private const val LONGEST_SEGMENT_MS = 22_000

    /** Per-player audio stage, keyed weakly so each player keeps its own stage. */
    private val stages = WeakHashMap<Player, SoundStage>()

    /**
     * Auto always comes first, then rungs from tallest to shortest. Variants with a null or zero
     * height are dropped. Dedup by label keeps the first, tallest entry.
     */
    fun optionsFor(variants: List<Variant>): List<QualityOption> {
        val list = mutableListOf(QualityOption.Auto)
        variants
            .filter { (it.height ?: 0) > 0 }
            // Drop only variants that were measured AND can't be decoded here.
            .filter { !it.measured || deviceCanDecode(it) }
            .sortedByDescending { it.height ?: 0 }
            .forEach { v ->
                list += QualityOption(
                    label = v.quality_label.ifBlank { "${v.height}p" },
                    variantId = v.id,
                    height = v.height ?: 0,
                    width = v.width ?: 0,
                    peakKbps = v.peak_kbps ?: v.bitrate_kbps ?: 0,
                    codec = v.video_codec,
                    bitDepth = v.bit_depth ?: 0,
                )
            }
        // Auto plus a single rung leaves nothing to pick, so only Auto is offered then.
        val distinct = list.distinctBy { it.label }
        // Example: Auto plus 1080p and 720p gives 3 options and all are kept. Two variants both
        // labelled "1080p" collapse to 2, so only Auto is returned.
        return if (distinct.size <= 2) listOf(QualityOption.Auto) else distinct
    }

    /** Does the device have a decoder for this variant's codec and bit depth? */
    fun deviceCanDecode(v: Variant): Boolean {
        val video = when (v.video_codec.lowercase()) {
            "av1"  -> MediaFormat.MIMETYPE_VIDEO_AV1
            "hevc", "h265", "hvc1", "hev1" -> MediaFormat.MIMETYPE_VIDEO_HEVC
            "h264", "avc", "avc1" -> MediaFormat.MIMETYPE_VIDEO_AVC
            "vp9"  -> MediaFormat.MIMETYPE_VIDEO_VP9
            else   -> return true                 // unknown codec — let ExoPlayer decide
        }
        // A missing bit depth is treated as 8-bit.
        val is10 = (v.bit_depth ?: 8) >= 10
        // A failed probe counts as decodable, so the rung stays offered.
        return runCatching { hasDecoder(video, is10) }.getOrDefault(true)
    }

    // ── Decoder probe, cached ────────────────────────────────────────────────
    // The probe walks every MediaCodecInfo on the device and optionsFor() runs it
    // per rung, so cache the (constant for the process lifetime) answer per mime+is10.

    private val decoderCache = HashMap<String, Boolean>()

    /**
     * Check and store are two separate locks, so two threads may both run the probe for one key;
     * each stores its own result.
     */
    private fun hasDecoder(mime: String, needs10: Boolean): Boolean {
        val key = "$mime/$needs10"
        synchronized(decoderCache) { decoderCache[key]?.let { return it } }
        val ok = probeDecoder(mime, needs10)
        synchronized(decoderCache) { decoderCache[key] = ok }
        return ok
    }

    private fun probeDecoder(mime: String, needs10: Boolean): Boolean {
        val all = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for (info in all) {
            if (info.isEncoder) continue
            for (type in info.supportedTypes) {
                if (!type.equals(mime, ignoreCase = true)) continue
                // For 8-bit, any non-encoder that lists the mime is enough, with no profile check.
                if (!needs10) return true
                // 10-bit requires an explicit 10-bit profile. Missing caps are
                // NOT treated as 10-bit support; the next decoder is tried instead.
                val caps = runCatching { info.getCapabilitiesForType(mime) }
                    .getOrNull() ?: break
                // Only the listed 10-bit profiles count. For mimes outside the four mapped ones,
                // any profile entry passes.
                val has10Bit = caps.profileLevels.any {
                    when (mime) {
                        MediaFormat.MIMETYPE_VIDEO_HEVC -> it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
                            || it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                            || it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
                        MediaFormat.MIMETYPE_VIDEO_AV1  -> it.profile == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10
                        MediaFormat.MIMETYPE_VIDEO_VP9  -> it.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2
                            || it.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile3
                        MediaFormat.MIMETYPE_VIDEO_AVC  -> it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
                        else -> true
                    }
                }
                if (has10Bit) return true
                // Only the first matching type of each decoder is examined. A decoder without a
                // 10-bit profile falls through to the next MediaCodecInfo.
                break
            }
        }
        // Reached only when no decoder matches. A thrown probe is turned into true by
        // deviceCanDecode instead.
        return false
    }

    // ── Loader ───────────────────────────────────────────────────────────────

    /** Build an ExoPlayer driven by the BufferBrain load control, with its own SoundStage. */
    fun buildPlayer(context: Context, mediaSourceFactory: MediaSource.Factory): ExoPlayer {
        val app = context.applicationContext
        val brain = BufferBrain(app)
        val loadControl = SmartLoadControl(brain)

        val ladder = AdaptiveTrackSelection.Factory(
            30_000,   // min buffered duration before switching up
            30_000,   // max buffered duration that still allows switching down
            25_000,   // min duration to retain after discarding
            0.90f     // fraction of bandwidth the ladder may claim
        )
        val selector = DefaultTrackSelector(context, ladder)

        // One stage per player. The audio sink captures it, and the map below lets soundStage()
        // find it.
        val stage = SoundStage()

        // Decoder fallback ON: a software decoder beats a playback error.
        val renderers = object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(
                context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                // Route audio through this player's SoundStage.
                .setAudioProcessors(arrayOf(stage))
                .build()
        }.setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        // The bandwidth meter is a process-wide singleton, so bandwidth estimates are shared by
        // every player built here.
        return ExoPlayer.Builder(context)
            .setRenderersFactory(renderers)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(context))
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .also { p ->
                brain.attach(p)
                // Key the stage to THIS player.
                synchronized(stages) { stages[p] = stage }
            }
    }

    /** Apply a rung. Auto clears everything; a concrete rung is pinned to its
     * track (bitrate-matched where possible), with a height restriction as fallback. */
    fun lockTo(player: ExoPlayer, option: QualityOption) {
        // Building on the current parameters keeps the non-video settings.
        val b = player.trackSelectionParameters.buildUpon()
        if (option.isAuto) {
            // Lifts both the override and any height bounds, so Auto is unconstrained again.
            player.trackSelectionParameters = b
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                .setMinVideoSize(0, 0)
                .build()
            return
        }
        // Before tracks are known, currentTracks has no groups, so findTrack returns null and the
        // height restriction below applies.
        val tracks = player.currentTracks
        val match = findTrack(tracks, option)
        if (match != null) {
            // Size bounds are reset so a height restriction left by an earlier pick can't exclude
            // the pinned track.
            player.trackSelectionParameters = b
                .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                .setMinVideoSize(0, 0)
                .setOverrideForType(match)
                .build()
            return
        }
        // No matching track — restrict the selection to the requested height instead.
        player.trackSelectionParameters = b
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setMaxVideoSize(Int.MAX_VALUE, if (option.height > 0) option.height else Int.MAX_VALUE)
            .setMinVideoSize(0, if (option.height > 0) option.height else 0)
            .build()
    }

    private fun findTrack(tracks: Tracks, option: QualityOption): TrackSelectionOverride? {
        // Example: 5000 kbps gives 5,000,000 bps, so bitrates from 4,900,000 to 5,100,000 match.
        val targetBps = option.peakKbps * 1000
        var byHeight: TrackSelectionOverride? = null
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                // Tracks the device reports as unsupported are never pinned.
                if (!group.isTrackSupported(i)) continue
                val f = group.getTrackFormat(i)
                // Bitrate match within 2%.
                if (targetBps > 0 && f.bitrate > 0 &&
                    abs(f.bitrate - targetBps).toDouble() / targetBps <= 0.02
                ) return TrackSelectionOverride(group.mediaTrackGroup, i)
                // A bitrate match anywhere returns at once. Otherwise the first track of the exact
                // height is used.
                if (byHeight == null && option.height > 0 && f.height == option.height)
                    byHeight = TrackSelectionOverride(group.mediaTrackGroup, i)
            }
        }
        return byHeight
    }

    /** Label of the variant the player is actually playing right now. */
    fun playingQuality(tracks: Tracks, variants: List<Variant>): String {
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO || !group.isSelected) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i)) continue
                val f = group.getTrackFormat(i)
                // Height is tried before bitrate. Among variants of equal height, the first listed
                // wins.
                val match = variants.firstOrNull { (it.height ?: 0) > 0 && it.height == f.height }
                    ?: variants.firstOrNull {
                        it.peak_kbps != null && f.bitrate > 0 &&
                            abs(f.bitrate - it.peak_kbps * 1000).toDouble() / (it.peak_kbps * 1000) <= 0.02
                    }
                if (match != null) return match.quality_label
            }
        }
        // With no match, the sole variant's label is returned, or an empty string when there are
        // zero or several.
        return variants.singleOrNull()?.quality_label.orEmpty()
    }

    /** Label to show for the chosen option; in Auto, checks whether the playing track matches a listed rung. */
    fun activeLabel(tracks: Tracks, options: List<QualityOption>, chosen: QualityOption): String {
        // A manual pick reports its own label without looking at the playing track.
        if (!chosen.isAuto) return chosen.label
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO || !group.isSelected) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i)) continue
                val f = group.getTrackFormat(i)
                val match = options.firstOrNull {
                    !it.isAuto && (
                        (it.peakKbps > 0 && f.bitrate > 0 &&
                            abs(f.bitrate - it.peakKbps * 1000).toDouble() / (it.peakKbps * 1000) <= 0.02) ||
                            (it.height > 0 && f.height == it.height)
                        )
                }
                if (match != null) return match.label
            }
        }
        return chosen.label
    }

    /** The stage owned by the given player; null when there is no player or none was built for it. */
    internal fun soundStage(player: Player?): SoundStage? =
        player?.let { synchronized(stages) { stages[it] } }
}
