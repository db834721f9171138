package co.lorrenor.app.feature.offline.export

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Writes one Matroska file front to back: header, segment info and tracks, then clusters of
 * blocks as samples arrive, then the cue index. Sizes and the duration not known up front are
 * written over their reserved places in [finish]. Times are in milliseconds (timestamp scale
 * 1 ms).
 */
internal class MatroskaWriter(
    private val out: FileChannel,
    private val title: String,
    private val writingApp: String,
) {
    private var segmentSizeAt = 0L
    private var segmentStart = 0L
    private var seekHeadAt = 0L
    private var durationAt = 0L
    private var infoAt = 0L
    private var tracksAt = 0L
    private var tracks: Map<Int, MkvTrack> = emptyMap()
    private var videoNumber = -1

    private val cluster = EbmlBuffer(1 shl 20)
    private var clusterTime = -1L
    private var clusterAt = 0L
    private val cues = ArrayList<Pair<Long, Long>>() // time → cluster position in the segment

    /** The latest end time of any sample written so far. */
    var maxTimeMs = 0L
        private set

    fun start(list: List<MkvTrack>) {
        tracks = list.associateBy { it.number }
        videoNumber = list.firstOrNull { it.type == 1 }?.number ?: -1
        val head = EbmlBuffer()
        head.master(0x1A45DFA3) {
            uint(0x4286, 1); uint(0x42F7, 1); uint(0x42F2, 4); uint(0x42F3, 8)
            string(0x4282, "matroska"); uint(0x4287, 4); uint(0x4285, 2)
        }
        head.id(0x18538067)
        segmentSizeAt = out.position() + head.size
        // Unknown size until finish() knows it.
        head.byte(0x01); repeat(7) { head.byte(0xFF) }
        write(head)
        segmentStart = out.position()
        seekHeadAt = out.position()
        write(EbmlBuffer.void(SEEK_HEAD_ROOM))

        infoAt = out.position() - segmentStart
        val info = EbmlBuffer()
        val body = EbmlBuffer()
        body.uint(0x2AD7B1, 1_000_000)
        body.string(0x4D80, writingApp)
        body.string(0x5741, writingApp)
        if (title.isNotBlank()) body.string(0x7BA9, title)
        body.id(0x4489); body.vint(8)
        val durationInBody = body.size
        repeat(8) { body.byte(0) }
        info.id(0x1549A966)
        info.vint(body.size.toLong())
        durationAt = out.position() + info.size + durationInBody
        info.append(body)
        write(info)

        tracksAt = out.position() - segmentStart
        val t = EbmlBuffer()
        t.master(0x1654AE6B) {
            for (track in list) master(0xAE) {
                uint(0xD7, track.number.toLong())
                uint(0x73C5, track.number.toLong())
                uint(0x83, track.type.toLong())
                uint(0x88, if (track.isDefault) 1 else 0)
                uint(0x9C, 0)
                string(0x22B59C, track.language)
                track.languageIetf?.let { string(0x22B59D, it) }
                track.name?.let { string(0x536E, it) }
                string(0x86, track.codecId)
                track.codecPrivate?.takeIf { it.isNotEmpty() }?.let { binary(0x63A2, it) }
                if (track.defaultDurationNs > 0) uint(0x23E383, track.defaultDurationNs)
                if (track.type == 1) master(0xE0) {
                    uint(0xB0, track.width.toLong()); uint(0xBA, track.height.toLong())
                    if (track.displayWidth > 0) uint(0x54B0, track.displayWidth.toLong())
                    if (track.displayHeight > 0) uint(0x54BA, track.displayHeight.toLong())
                }
                if (track.type == 2) master(0xE1) {
                    if (track.samplingFrequency > 0) float(0xB5, track.samplingFrequency)
                    if (track.channels > 0) uint(0x9F, track.channels.toLong())
                }
            }
        }
        write(t)
    }

    /**
     * Adds one sample of [track] at [timeMs]. A [durationMs] above zero (subtitle cues) makes a
     * block group with its duration; anything else a simple block.
     */
    fun sample(track: Int, timeMs: Long, key: Boolean, data: ByteArray, durationMs: Long = 0) {
        val videoKey = track == videoNumber && key
        val rel = timeMs - clusterTime
        // A new cluster at a video key frame once a second has passed, and whenever the
        // 16-bit relative time or the buffer would overflow.
        if (clusterTime < 0 || rel > Short.MAX_VALUE || rel < Short.MIN_VALUE ||
            (videoKey && rel >= CLUSTER_MS) || cluster.size > CLUSTER_BYTES) {
            flushCluster()
            clusterTime = timeMs
            clusterAt = out.position() - segmentStart
            if (videoKey || videoNumber < 0) cues.add(timeMs to clusterAt)
        }
        val block = EbmlBuffer(data.size + 16)
        block.vint(track.toLong(), 1)
        val r = (timeMs - clusterTime).toInt()
        block.byte((r shr 8) and 0xFF); block.byte(r and 0xFF)
        if (durationMs > 0) {
            block.byte(0)
            block.bytes(data)
            cluster.master(0xA0) {
                binary(0xA1, block.toByteArray())
                uint(0x9B, durationMs)
            }
        } else {
            block.byte(if (key) 0x80 else 0)
            block.bytes(data)
            cluster.id(0xA3); cluster.vint(block.size.toLong()); cluster.append(block)
        }
        maxTimeMs = maxOf(maxTimeMs, timeMs + durationMs.coerceAtLeast(0))
    }

    /** Writes the last cluster and the cue index, then the sizes, duration and seek head. */
    fun finish(durationMs: Double) {
        flushCluster()
        val cuesAt = out.position() - segmentStart
        val c = EbmlBuffer()
        c.master(0x1C53BB6B) {
            for ((time, at) in cues.ifEmpty { listOf(0L to cuesAt) }) master(0xBB) {
                uint(0xB3, time)
                master(0xB7) { uint(0xF7, videoNumber.coerceAtLeast(1).toLong()); uint(0xF1, at) }
            }
        }
        write(c)
        val end = out.position()

        val d = EbmlBuffer()
        val bits = durationMs.toBits()
        for (i in 7 downTo 0) d.byte(((bits shr (i * 8)) and 0xFF).toInt())
        writeAt(durationAt, d)

        val seek = EbmlBuffer()
        seek.master(0x114D9B74) {
            for ((id, at) in listOf(0x1549A966L to infoAt, 0x1654AE6BL to tracksAt, 0x1C53BB6BL to cuesAt)) master(0x4DBB) {
                val idBytes = EbmlBuffer(); idBytes.id(id)
                binary(0x53AB, idBytes.toByteArray())
                uint(0x53AC, at)
            }
        }
        seek.bytes(EbmlBuffer.void(SEEK_HEAD_ROOM - seek.size))
        writeAt(seekHeadAt, seek)

        val size = EbmlBuffer()
        size.vint(end - segmentStart, 8)
        writeAt(segmentSizeAt, size)
        out.position(end)
        out.force(false)
    }

    private fun flushCluster() {
        if (clusterTime < 0 || cluster.size == 0) return
        val head = EbmlBuffer()
        val body = EbmlBuffer(cluster.size + 16)
        body.uint(0xE7, clusterTime)
        body.append(cluster)
        head.id(0x1F43B675)
        head.vint(body.size.toLong())
        write(head)
        write(body)
        cluster.clear()
    }

    private fun write(b: EbmlBuffer) = write(b.data, b.size)

    private fun write(bytes: ByteArray, size: Int = bytes.size) {
        val buffer = ByteBuffer.wrap(bytes, 0, size)
        while (buffer.hasRemaining()) out.write(buffer)
    }

    private fun writeAt(position: Long, b: EbmlBuffer) {
        val buffer = ByteBuffer.wrap(b.data, 0, b.size)
        var at = position
        while (buffer.hasRemaining()) at += out.write(buffer, at)
    }

    private companion object {
        /** Room kept after the segment header for the seek head. */
        const val SEEK_HEAD_ROOM = 96
        const val CLUSTER_MS = 1_000L
        const val CLUSTER_BYTES = 4 shl 20
    }
}
