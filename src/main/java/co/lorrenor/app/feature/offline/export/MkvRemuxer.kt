/*
 * Converts one main MPEG-TS source, optional dub audio sources and WebVTT subtitles into a single
 * Matroska file written to a FileChannel. remux opens one TsPull over a SegmentChain per source,
 * and every chain adds its byte counts to one shared counter that drives progress. It buffers the
 * main source until its formats are known, fixes the whole track table and writes the header
 * through MatroskaWriter.start before any sample. A time-ordered merge then writes samples and
 * cues relative to the earliest buffered timestamp, and finish receives the computed duration. The
 * finally block closes every chain that was opened, including after failure or cancellation.
 */
package co.lorrenor.app.feature.offline.export

import androidx.media3.common.C
import androidx.media3.common.Format
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Repackages MPEG-TS offline copies into one MKV. Not a general
 * remuxer: the video must be H.264/H.265.
 */
object MkvRemuxer {

    /** How far (ms) a track's timeline may step back before the export is
     *  treated as broken. */
    private const val MAX_STEP_BACK_MS = 5_000L
    /** Video frames buffered from the main file before its track list is
     *  trusted. */
    private const val PRIME_VIDEO_FRAMES = 96

    /**
     * Returns the video sample count, per-audio sample counts in MKV track order, cue counts per
     * kept subtitle and the rounded duration. Throws ExportException for unsupported or broken
     * input, and CancellationException once cancelled() returns true.
     */
    fun remux(
        input: ExportInput,
        out: FileChannel,
        writingApp: String,
        /** 0..1, byte-based; called on the calling thread. */
        progress: (Float) -> Unit = {},
        cancelled: () -> Boolean = { false },
    ): ExportResult {
        // countingSink is shared by all chains, so consumed is the total bytes read across the
        // main file and all dubs, later divided by input.totalBytes.
        var consumed = 0L
        val countingSink: (Int) -> Unit = { consumed += it }
        // Each chain is added as soon as it is built, so the finally block closes it even if a
        // later constructor or fill throws.
        val owned = ArrayList<SegmentChain>()
        try {
            val mainPull = TsPull(SegmentChain(input.factory, input.main, countingSink).also { owned.add(it) })
            // Buffer until the video has PRIME_VIDEO_FRAMES frames and every
            // audio track has a format.
            mainPull.fill {
                // Passed to fill as its stop condition; a video track counts only once its format
                // is known.
                val v = mainPull.tracks.values.firstOrNull {
                    it.type == C.TRACK_TYPE_VIDEO && it.format != null
                }
                v != null &&
                    mainPull.buffered.count { it.trackId == v.id } >= PRIME_VIDEO_FRAMES &&
                    mainPull.tracks.values.filter {
                        it.type == C.TRACK_TYPE_AUDIO
                    }.all { it.format != null }
            }
            // Exactly one video track is accepted.
            val allMainAv = mainPull.avTracks().sortedBy {
                if (it.type == C.TRACK_TYPE_VIDEO) 0 else 1
            }
            val mainVideo = allMainAv.firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
                ?: throw ExportException("تصویری در این فایل پیدا نشد.")
            if (allMainAv.count { it.type == C.TRACK_TYPE_VIDEO } > 1) {
                throw ExportException("این فایل بیش از یک تصویر دارد.")
            }
            // Dub i becomes pull index i + 1 in pulls below, which matches the keys written into
            // pullTrackNumber.
            val dubAudios = input.dubs.map { dub ->
                val pull = TsPull(SegmentChain(input.factory, dub.segments, countingSink).also { owned.add(it) })
                // Buffer until an audio track has appeared and samples are queued.
                pull.fill { pull.avTracks().any { it.type == C.TRACK_TYPE_AUDIO } && pull.buffered.isNotEmpty() }
                val track = pull.avTracks().firstOrNull { it.type == C.TRACK_TYPE_AUDIO }
                    ?: throw ExportException("صدای «${dub.name}» روی گوشی خوانده نشد.")
                Triple(dub, pull, track)
            }
            // A subtitle that parses to no cues is dropped entirely, so it gets no MKV track and
            // no count in the result.
            val keptSubtitles = input.subtitles.map { it to WebVtt.parse(it.vtt) }
                .filter { (_, cues) -> cues.isNotEmpty() }

            // Timebase: earliest buffered media sample.
            val base = (mainPull.buffered.map { it.timeUs } +
                dubAudios.mapNotNull { it.second.peek()?.timeUs }).minOrNull() ?: 0L

            // Track layout — fixed before any MKV header byte is written.
            val pullTrackNumber = HashMap<Pair<Int, Int>, Int>() // (pull, extractorId) -> MKV track number
            val mkvTracks = ArrayList<MkvTrack>()
            val videoMime = mainVideo.format!!.sampleMimeType
            var next = 0
            // Numbering starts at 1: video is always 1, then kept main audio, then dubs, then
            // subtitles.
            val videoNumber = ++next
            mkvTracks.add(videoTrack(videoNumber, mainVideo.format!!,
                frameDurationNs(mainPull.buffered.filter { it.trackId == mainVideo.id }),
                mainPull.buffered.firstOrNull { it.trackId == mainVideo.id && it.key }))
            // Key is (pull index, extractor track id), with pull 0 the main file; samples whose
            // key is absent are read and dropped in the merge loop.
            pullTrackNumber[0 to mainVideo.id] = videoNumber

            // When keepMainAudio is false this list is empty, so no main-file audio is written.
            val keptMainAudio = allMainAv.filter { it.type == C.TRACK_TYPE_AUDIO && input.keepMainAudio }
            keptMainAudio.forEachIndexed { i, t ->
                val format = t.format!!
                // An explicit mainAudioLanguage wins; otherwise the format's tag is used unless it
                // is blank or "und".
                val lang = input.mainAudioLanguage ?: format.language?.takeIf { it.isNotBlank() && it != "und" }
                mkvTracks.add(audioTrack(++next, format, lang, input.mainAudioName, i == 0))
                pullTrackNumber[0 to t.id] = next
            }
            dubAudios.forEachIndexed { i, (dub, _, track) ->
                mkvTracks.add(audioTrack(++next, track.format!!, dub.language, dub.name,
                    // default goes to the first dub only when the main audio is not kept
                    i == 0 && !input.keepMainAudio))
                pullTrackNumber[(i + 1) to track.id] = next
            }
            // subtitleNumbers[i] is the MKV number of keptSubtitles[i]; only the first kept
            // subtitle can be default, and only when its language is exactly "fa".
            val subtitleNumbers = keptSubtitles.mapIndexed { i, (sub, _) ->
                mkvTracks.add(
                    MkvTrack(++next, 17 /* Matroska subtitle */, "S_TEXT/UTF8",
                        language = Languages.iso6392(sub.language),
                        languageIetf = sub.language.takeIf { it.isNotBlank() },
                        name = sub.name,
                        isDefault = i == 0 && sub.language == "fa"))
                next
            }

            val writer = MatroskaWriter(out, input.title, writingApp)
            // start takes the complete track list, which is why all numbering is settled above.
            writer.start(mkvTracks)

            // K-way merge of all pulls and subtitle cues by time relative to
            // the common base.
            val pulls = listOf(mainPull) + dubAudios.map { it.second }
            // cueIndex[i] is the next unwritten cue of subtitle i.
            val cueIndex = IntArray(keptSubtitles.size)
            val perTrackSamples = HashMap<Int, Int>() // for the report
            val trackLastEnd = HashMap<Int, Long>() // continuity watchdog
            var videoSamples = 0
            var videoEndMs = 0L
            var sinceProgress = 0
            val lengthPrefixed = videoMime == "video/avc" || videoMime == "video/hevc"

            while (true) {
                // Cancellation and progress are checked once per 256 iterations. Progress is
                // capped at 0.999 so that 1 is reported only after finish.
                if ((++sinceProgress and 0xFF) == 0) {
                    if (cancelled()) throw CancellationException()
                    if (input.totalBytes > 0) progress((consumed.toDouble() / input.totalBytes).toFloat().coerceIn(0f, 0.999f))
                }
                // The earliest head relative to base wins; on a tie the lower index, and so the
                // main file, goes first.
                var bestPull = -1
                var bestUs = Long.MAX_VALUE
                for (i in pulls.indices) {
                    val head = pulls[i].peek() ?: continue
                    val us = head.timeUs - base
                    if (us < bestUs) { bestUs = us; bestPull = i }
                }
                // Subtitle cues interleave by their own clock.
                var bestCueTrack = -1
                for (i in keptSubtitles.indices) {
                    val cue = keptSubtitles[i].second.getOrNull(cueIndex[i]) ?: continue
                    // Cue starts are not shifted by base; 2_000 ms compares as 2_000_000 µs. The
                    // strict comparison lets a media sample at the same time go before the cue.
                    if (cue.startMs * 1000 < bestUs) { bestUs = cue.startMs * 1000; bestCueTrack = i }
                }
                // A cue is written as a key sample lasting end minus start, and the loop restarts
                // without taking a media sample.
                if (bestCueTrack >= 0) {
                    val cue = keptSubtitles[bestCueTrack].second[cueIndex[bestCueTrack]++]
                    writer.sample(subtitleNumbers[bestCueTrack], cue.startMs, true,
                        cue.text.toByteArray(), durationMs = cue.endMs - cue.startMs)
                    continue
                }
                // Reached only when every pull is empty and every cue has been written.
                if (bestPull < 0) break
                val pull = pulls[bestPull]
                val sample = pull.poll()!!
                // Samples of unmapped tracks, such as main audio when not kept, are consumed and
                // discarded here.
                val mkvTrack = pullTrackNumber[bestPull to sample.trackId] ?: continue
                // Example: 1_234_567 µs after base rounds to 1235 ms. A sample before base is
                // written at 0, but its raw value still feeds the watchdog.
                val rawMs = ((sample.timeUs - base) / 1000.0).roundToLong()
                val timeMs = rawMs.coerceAtLeast(0L)
                val lastEnd = trackLastEnd[mkvTrack]
                // Example: lastEnd 60_000 and rawMs 54_000 is below 55_000, so it throws; 56_000
                // passes and leaves lastEnd at 60_000.
                if (lastEnd != null && rawMs < lastEnd - MAX_STEP_BACK_MS) {
                    // A large step backwards cannot be represented as one
                    // continuous MKV timeline.
                    throw ExportException("زمان\u200cبندی این فایل در میانه بریده شده و قابل تبدیل نیست.")
                }
                // Only forward moves are stored, so every step back is measured against the
                // track's highest time so far.
                if (lastEnd == null || rawMs > lastEnd) trackLastEnd[mkvTrack] = rawMs
                // Only the main file's video takes this path; it keeps its key flag, while all
                // other samples are written as key samples.
                if (bestPull == 0 && sample.trackId == mainVideo.id) {
                    val bytes = if (lengthPrefixed) NalUnits.toLengthPrefixed(sample.data) else sample.data
                    writer.sample(mkvTrack, timeMs, sample.key, bytes)
                    videoSamples++
                    videoEndMs = max(videoEndMs, timeMs)
                    continue
                }
                writer.sample(mkvTrack, timeMs, true, sample.data)
                perTrackSamples[mkvTrack] = (perTrackSamples[mkvTrack] ?: 0) + 1
            }
            if (videoSamples == 0) throw ExportException("تصویری در این فایل پیدا نشد.")
            // The container ends one frame after the last video frame, or at
            // the writer's latest sample if that is later.
            val duration = max(writer.maxTimeMs.toDouble(),
                videoEndMs + mkvTracks.first().defaultDurationNs / 1_000_000.0)
            writer.finish(duration)
            progress(1f)
            return ExportResult(
                videoSamples,
                mkvTracks.filter { it.type == 2 /* Matroska audio */ }.map { perTrackSamples[it.number] ?: 0 },
                keptSubtitles.map { it.second.size },
                duration.roundToLong())
        } finally {
            // Close failures are swallowed, so one chain cannot stop the others from closing or
            // hide the exception already in flight.
            owned.forEach { runCatching { it.close() } }
        }
    }

    // region track headers

    private fun videoTrack(number: Int, f: Format, frameDurationNs: Long, firstAccess: Sample?): MkvTrack {
        // NAL units come from the format's initialization data, with the first buffered key frame
        // as a fallback source.
        val inits = f.initializationData.flatMap { NalUnits.nals(it) }
        val inStream = firstAccess?.let { NalUnits.nals(it.data) }.orEmpty()
        val (codecId, codecPrivate) = when (f.sampleMimeType) {
            "video/avc" -> {
                // Parameter sets may only be present in-band, in the first key frame.
                val sps = (inits.ifEmpty { inStream }).filter { NalUnits.h264Type(it) == 7 }.ifEmpty { inStream.filter { NalUnits.h264Type(it) == 7 } }
                val pps = (inits.ifEmpty { inStream }).filter { NalUnits.h264Type(it) == 8 }.ifEmpty { inStream.filter { NalUnits.h264Type(it) == 8 } }
                "V_MPEG4/ISO/AVC" to NalUnits.avcC(sps.distinctBy { it.toList() }, pps.distinctBy { it.toList() })
            }
            "video/hevc" -> {
                val all = inits.ifEmpty { inStream }
                // Same fallback for H.265 VPS (32), SPS (33) and PPS (34).
                fun allOf(t: Int) = all.filter { NalUnits.h265Type(it) == t }.ifEmpty { inStream.filter { NalUnits.h265Type(it) == t } }.distinctBy { it.toList() }
                "V_MPEGH/ISO/HEVC" to NalUnits.hvcC(allOf(32), allOf(33), allOf(34))
            }
            else -> throw ExportException("این نوع تصویر (${f.sampleMimeType}) برای ساخت فایل پشتیبانی نمی\u200cشود.")
        }
        // A non-positive ratio counts as 1. Example: width 1440 with ratio 1.3333 gives a display
        // width of 1920.
        val par = if (f.pixelWidthHeightRatio > 0f) f.pixelWidthHeightRatio else 1f
        return MkvTrack(number, 1 /* Matroska video */, codecId, codecPrivate = codecPrivate, width = f.width,
            height = f.height, displayWidth = (f.width * par).roundToLong().toInt(), displayHeight = f.height,
            defaultDurationNs = frameDurationNs)
    }

    private fun audioTrack(number: Int, f: Format, language: String?, name: String?, isDefault: Boolean): MkvTrack {
        // Any other sample MIME type is rejected; only AAC carries CodecPrivate, taken from the
        // first initialization-data entry.
        val (codecId, codecPrivate) = when (f.sampleMimeType) {
            "audio/vnd.dts" -> "A_DTS" to null
            "audio/mpeg-L2" -> "A_MPEG/L2" to null
            "audio/mp4a-latm" -> "A_AAC" to f.initializationData.firstOrNull()
            "audio/ac3" -> "A_AC3" to null
            "audio/eac3" -> "A_EAC3" to null
            "audio/mpeg" -> "A_MPEG/L3" to null
            else -> throw ExportException("این نوع صدا (${f.sampleMimeType}) برای ساخت فایل پشتیبانی نمی\u200cشود.")
        }
        if (codecId == "A_AAC" && (codecPrivate == null || codecPrivate.isEmpty())) {
            throw ExportException("تنظیمات صدای این فایل خوانده نشد.")
        }
        // Only tags that look like IETF codes are written as such.
        val ietf = if (language != null && (language.length == 2 || language.contains('-'))) language else null
        return MkvTrack(number, 2 /* Matroska audio */, codecId, codecPrivate = codecPrivate,
            language = Languages.iso6392(language), languageIetf = ietf, name = name, isDefault = isDefault,
            samplingFrequency = f.sampleRate.toDouble(), channels = f.channelCount)
    }

    /**
     * Estimates the nanoseconds per frame from buffered video timestamps; returns 0 with fewer
     * than three frames or no positive gaps.
     */
    internal fun frameDurationNs(frames: List<Sample>): Long {
        if (frames.size < 3) return 0
        // Sorting by time gives gaps between neighbouring timestamps whatever order the samples
        // were buffered in.
        val us = frames.sortedBy { it.timeUs }.map { it.timeUs }
        val deltas = us.zipWithNext { a, b -> b - a }.filter { it > 0 }
        if (deltas.isEmpty()) return 0
        // Average step over the longest run of frame-like deltas (at most
        // 1.5x the median), snapped to a standard rate when within 1%.
        val median = deltas.sorted()[deltas.size / 2]
        var bestSum = 0L
        var bestCount = 0
        var runSum = 0L
        var runCount = 0
        for (d in deltas) {
            // Example: with a median of 40_000 µs the limit is 60_000, so an 80_000 gap, a dropped
            // frame, ends the current run.
            if (d <= 3 * median / 2) {
                runSum += d
                runCount++
            } else {
                runSum = 0L
                runCount = 0
            }
            // The longest run wins; a later run of equal length does not replace an earlier one.
            if (runCount > bestCount) {
                bestSum = runSum
                bestCount = runCount
            }
        }
        if (bestCount == 0) return 0
        val fps = 1_000_000.0 / (bestSum.toDouble() / bestCount)
        // Example: an average gap of 41_708 µs gives about 23.976 fps, within 1% of 24000/1.001,
        // so the result is 41_708_333 ns.
        val snapped = STANDARD_RATES.minBy { abs(it - fps) }
        val rate = if (abs(snapped - fps) / snapped < 0.01) snapped else fps
        return (1_000_000_000.0 / rate).roundToLong()
    }

    /** Common frame rates a measured rate snaps to. */
    private val STANDARD_RATES = doubleArrayOf(
        24_000.0 / 1.001, 24.0, 25.0, 30_000.0 / 1.001, 30.0,
        48.0, 50.0, 60_000.0 / 1.001, 60.0, 100.0, 120.0,
    )
}
