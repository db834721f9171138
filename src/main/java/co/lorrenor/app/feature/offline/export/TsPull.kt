package co.lorrenor.app.feature.offline.export

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import java.io.EOFException
import java.io.IOException

/**
 * Pulls samples out of an MPEG-TS source one at a time. Seeking is not
 * supported.
 */
@OptIn(UnstableApi::class)
internal class TsPull(reader: DataReader) : ExtractorOutput {
    private val extractor = TsExtractor(
        TsExtractor.MODE_HLS,
        TimestampAdjuster(Long.MAX_VALUE),
        DefaultTsPayloadReaderFactory(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
        ),
    )
    private val input = DefaultExtractorInput(reader, 0, C.LENGTH_UNSET.toLong())
    private val position = PositionHolder()
    private val queue = ArrayDeque<Sample>()
    val tracks = LinkedHashMap<Int, Sink>()
    var ended = false
        private set

    init {
        extractor.init(this)
    }

    override fun track(id: Int, type: Int): TrackOutput = tracks.getOrPut(id) { Sink(id, type) }

    override fun endTracks() = Unit

    override fun seekMap(seekMap: SeekMap) = Unit

    /** Advance one extractor step. False once the source is exhausted. */
    @Throws(IOException::class)
    private fun step(): Boolean {
        if (ended) return false
        val result = extractor.read(input, position)
        when (result) {
            Extractor.RESULT_END_OF_INPUT -> {
                ended = true
                tracks.values.forEach(Sink::flush)
                return false
            }

            Extractor.RESULT_SEEK -> throw IOException("the stream asked to seek")
            else -> return true
        }
    }

    /** The next sample in read order, or null at end. */
    @Throws(IOException::class)
    fun peek(): Sample? {
        while (queue.isEmpty() && step()) Unit
        return queue.firstOrNull()
    }

    @Throws(IOException::class)
    fun poll(): Sample? {
        val first = peek() ?: return null
        queue.removeFirst()
        return first
    }

    /** Pull samples until [enough] is true or the source ends. */
    @Throws(IOException::class)
    fun fill(enough: () -> Boolean) {
        while (!enough() && step()) Unit
    }

    /** Samples already extracted but not yet consumed. */
    val buffered: List<Sample> get() = queue

    fun avTracks(): List<Sink> = tracks.values.filter { (it.type == C.TRACK_TYPE_VIDEO || it.type == C.TRACK_TYPE_AUDIO) && it.format != null }

    /**
     * Receives one elementary stream's samples. Video is regrouped so each
     * picture carries the non-picture NAL units that came before it; audio
     * passes through whole.
     */
    inner class Sink(val id: Int, val type: Int) : TrackOutput {
        private var buf = ByteArray(256 * 1024)
        private var len = 0
        var format: Format? = null
            private set
        var samples = 0
            private set
        private val keep = type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO
        private var carry: ByteArray? = null
        private var carryKey = false

        /** The last frame, held until the next picture or the end. */
        private var held: Sample? = null

        override fun format(format: Format) {
            this.format = format
        }

        @Throws(IOException::class)
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            ensure(length)
            val read = input.read(buf, len, length)
            return when {
                read == C.RESULT_END_OF_INPUT -> if (allowEndOfInput) C.RESULT_END_OF_INPUT else throw EOFException()
                else -> {
                    len += read
                    read
                }
            }
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            ensure(length)
            data.readBytes(buf, len, length)
            len += length
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            val start = len - offset - size
            if (start >= 0 && keep) {
                val raw = Sample(id, timeUs, (flags and C.BUFFER_FLAG_KEY_FRAME) != 0, buf.copyOfRange(start, start + size))
                if (pictures == null) emit(raw) else frame(raw)
            }
            val keep = offset.coerceIn(0, len)
            System.arraycopy(buf, len - keep, buf, 0, keep)
            len = keep
        }

        /** The picture NAL unit types this track can hold, or null when it is not AVC/HEVC. */
        private val pictures: IntRange?
            get() = when (format?.sampleMimeType) {
                MimeTypes.VIDEO_H264 -> 1..5 // non-IDR slice .. IDR slice
                MimeTypes.VIDEO_H265 -> 0..31 // VCL units end at 31; 32-34 are parameter sets
                else -> null
            }

        /**
         * Carry non-picture NAL units into the frame that follows, and start
         * a new frame at every picture. Finished frames are emitted one
         * behind.
         */
        private fun frame(s: Sample) {
            val pictures = pictures!!
            val hevc = format?.sampleMimeType == MimeTypes.VIDEO_H265
            for (r in NalUnits.split(s.data)) {
                val type = if (hevc) {
                    (s.data[r[0]].toInt() shr 1) and 0x3f
                } else {
                    s.data[r[0]].toInt() and 0x1f
                }
                if (type !in pictures) continue
                held?.let(::emit)
                var with = s
                carry?.let { with = Sample(s.trackId, s.timeUs, s.key || carryKey, it + s.data) }
                held = with
                carry = null
                carryKey = false
                return
            }
            carry = (carry ?: ByteArray(0)) + s.data
            carryKey = carryKey || s.key
        }

        private fun emit(s: Sample) {
            queue.addLast(s)
            samples++
        }

        fun flush() {
            held?.let { h ->
                carry?.let { emit(Sample(h.trackId, h.timeUs, h.key, h.data + it)) } ?: emit(h)
            } ?: carry?.let { emit(Sample(id, 0, carryKey, it)) }
            held = null
            carry = null
        }

        private fun ensure(n: Int) {
            if (len + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, len + n))
        }
    }
}
