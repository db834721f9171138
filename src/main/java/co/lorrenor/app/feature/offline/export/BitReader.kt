/*
 * Reads bits from a parameter set, most significant bit first, through one bit cursor that every
 * read moves forward: u and uLong take fixed widths, ue decodes Exp-Golomb codes and skip jumps
 * ahead.
 */
package co.lorrenor.app.feature.offline.export

/** MSB-first bit reader over a parameter set. */
internal class BitReader(private val data: ByteArray) {
    private var bit = 0

    fun u(n: Int): Int = uLong(n).toInt()

    fun uLong(n: Int): Long {
        var v = 0L
        for (i in 0 until n) {
            val idx = bit ushr 3
            require(idx < data.size) { "parameter set ends early" }
            val b = (data[idx].toInt() ushr (7 - (bit and 7))) and 1
            v = (v shl 1) or b.toLong()
            bit++
        }
        return v
    }

    /** Unsigned Exp-Golomb code, truncated to an Int. */
    fun ue(): Int {
        var zeros = 0
        while (u(1) == 0) {
            zeros++
            require(zeros <= 31) { "bad Exp-Golomb code" }
        }
        val suffix = uLong(zeros)
        // For the bits 00101 there are two leading zeros and the suffix 01 is 1, so the result is
        // 3 + 1 = 4.
        return ((1L shl zeros) - 1 + suffix).toInt()
    }

    fun skip(n: Int) {
        // Skip does no bounds check; running past the end only shows up at the next read's
        // require.
        bit += n
    }
}
