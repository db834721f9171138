// Part of the stand-in for the LorreNor backend, which can't be had here: the stored TS segment, with its clock moved on per repetition.
package co.lorrenor.stub

import java.io.File

/** Seconds in one repetition of the stored segment (the stream's and the downloads' playlists). */
const val SEGMENT_SECONDS = 2.0

/** The stored segment, `stubs/media/seg.ts`. */
val STORED_SEGMENT: ByteArray by lazy {
    listOf(File("stubs/media/seg.ts"), File("../stubs/media/seg.ts")).first { it.isFile }.readBytes()
}

/** A copy of the stored TS segment as repetition [i] of a title: every PES PTS/DTS and every PCR moved on by [i] × [SEGMENT_SECONDS]. */
fun repetition(i: Int): ByteArray {
    val by = (i * SEGMENT_SECONDS * 90_000).toLong()
    val out = STORED_SEGMENT.copyOf()
    fun u(at: Int) = out[at].toLong() and 0xFF
    for (o in out.indices step 188) {
        val control = u(o + 3) shr 4
        var p = o + 4
        if (control and 2L != 0L) {
            // The PCR: a 33-bit base, then 6 reserved bits and the 9-bit extension, which stays.
            if (u(p) > 0 && u(p + 1) and 0x10L != 0L) {
                val base = (u(p + 2) shl 25 or (u(p + 3) shl 17) or (u(p + 4) shl 9) or (u(p + 5) shl 1) or (u(p + 6) shr 7)) + by and 0x1FFFFFFFFL
                out[p + 2] = (base shr 25).toByte(); out[p + 3] = (base shr 17).toByte(); out[p + 4] = (base shr 9).toByte()
                out[p + 5] = (base shr 1).toByte(); out[p + 6] = (base shl 7 or (u(p + 6) and 0x7FL)).toByte()
            }
            p += 1 + u(p).toInt()
        }
        // A PES header where a unit starts: 00 00 01, stream id, length, '10' flags, PTS_DTS_flags, header length, PTS [, DTS].
        if (u(o + 1) and 0x40L != 0L && control and 1L != 0L && p + 19 <= o + 188 && u(p) == 0L && u(p + 1) == 0L && u(p + 2) == 1L && u(p + 6) shr 6 == 2L) {
            val flags = u(p + 7) shr 6
            if (flags >= 2) stamp(out, p + 9, by)
            if (flags == 3L) stamp(out, p + 14, by)
        }
    }
    return out
}

/** Moves the 33-bit 90 kHz stamp at [at] (5 bytes, its prefix and marker bits kept) on by [by]. */
private fun stamp(b: ByteArray, at: Int, by: Long) {
    fun u(k: Int) = b[at + k].toLong() and 0xFF
    val t = ((u(0) shr 1 and 7L) shl 30 or (u(1) shl 22) or (u(2) shr 1 shl 15) or (u(3) shl 7) or (u(4) shr 1)) + by and 0x1FFFFFFFFL
    b[at] = (u(0) and 0xF1L or (t shr 29 and 0x0EL)).toByte()
    b[at + 1] = (t shr 22).toByte(); b[at + 2] = (t shr 14 or 1L).toByte(); b[at + 3] = (t shr 7).toByte(); b[at + 4] = (t shl 1 or 1L).toByte()
}
