/*
 * Builds EBML bytes in one growable array. Ids and vints are written big-endian, and each element
 * is written as its id, then a size vint, then its payload. A master element's body is built in a
 * separate buffer first, so its size is known before the body is appended. The companion works out
 * field lengths and builds Void padding of an exact size.
 */
package co.lorrenor.app.feature.offline.export

/**
 * A growable byte array with the vocabulary an EBML writer needs: element ids,
 * variable-length integers and padding.
 */
internal class EbmlBuffer(initial: Int = 256) {
    private var buf = ByteArray(initial)
    /**
     * This is the backing array itself, which can be longer than size; only the first size bytes
     * are written data.
     */
    val data: ByteArray get() = buf

    fun clear() { size = 0 }

    var size: Int = 0
        private set

    private fun ensure(n: Int) {
        if (size + n > buf.size) {
            // Growth doubles the array, or grows it to exactly what is needed when one write asks
            // for more than double.
            buf = buf.copyOf(maxOf(buf.size * 2, size + n))
        }
    }

    fun byte(b: Int) {
        ensure(1)
        buf[size++] = b.toByte()
    }

    fun bytes(b: ByteArray, off: Int = 0, len: Int = b.size - off) {
        ensure(len)
        System.arraycopy(b, off, buf, size, len)
        size += len
    }

    fun append(other: EbmlBuffer) = bytes(other.buf, 0, other.size)

    // ---- ids / vints ----

    fun id(id: Long) {
        val n = idLength(id)
        for (i in n - 1 downTo 0) byte(((id shr (i * 8)) and 0xFF).toInt())
    }

    fun vint(value: Long, length: Int = vintLength(value)) {
        // This sets the length marker bit just above the value bits, so value 5 with length 1 is
        // written as 0x85.
        val v = value or (1L shl (length * 7))
        for (i in length - 1 downTo 0) byte(((v shr (i * 8)) and 0xFF).toInt())
    }

    // ---- elements ----

    fun uint(id: Long, v: Long) {
        id(id)
        val n = uintLength(v)
        vint(n.toLong())
        for (i in n - 1 downTo 0) byte(((v shr (i * 8)) and 0xFF).toInt())
    }

    fun float(id: Long, v: Double) {
        id(id)
        vint(8)
        val bits = v.toBits()
        for (i in 7 downTo 0) byte(((bits shr (i * 8)) and 0xFF).toInt())
    }

    fun string(id: Long, s: String) = binary(id, s.toByteArray(Charsets.UTF_8))

    fun binary(id: Long, b: ByteArray) {
        id(id)
        vint(b.size.toLong())
        bytes(b)
    }

    fun master(id: Long, body: EbmlBuffer) {
        id(id)
        vint(body.size.toLong())
        append(body)
    }

    inline fun master(id: Long, body: EbmlBuffer.() -> Unit) {
        val inner = EbmlBuffer()
        inner.body()
        master(id, inner)
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)

    companion object {
        /**
         * A zero-filled Void element of exactly [total] bytes.
         */
        fun void(total: Int): ByteArray {
            require(total >= 2) { "a Void element needs two bytes at least" }
            for (lenGuess in 1..8) {
                val body = total - 1 - lenGuess
                // A length whose value bits are all ones is skipped, so the body must be below
                // 2^(7n)-1; void(10) takes lenGuess 1 and a body of 8 bytes, giving EC 88 followed
                // by eight zeros.
                if (body < 0 || body.toLong() >= ((1L shl (lenGuess * 7)) - 1)) continue
                val out = EbmlBuffer(total)
                out.id(0xEC)
                out.vint(body.toLong(), length = lenGuess)
                repeat(body) { out.byte(0) }
                return out.toByteArray()
            }
            error("no Void of $total bytes")
        }

        fun idLength(id: Long): Int = when {
            // The id's byte count follows from its size alone, so the id value must already hold
            // its own length marker bits.
            id <= 0xFF -> 1
            id <= 0xFFFF -> 2
            id <= 0xFFFFFF -> 3
            else -> 4
        }

        fun uintLength(v: Long): Int {
            // 300 shifted right by 8 is 1 and by 16 is 0, so it takes 2 bytes; 0 still takes 1
            // byte.
            for (i in 1..8) if ((v ushr (i * 8)) == 0L) return i
            return 8
        }

        fun vintLength(v: Long): Int {
            // The strict less-than keeps the all-ones value free, so 127 needs 2 bytes.
            for (i in 1..8) if (v < (1L shl (i * 7)) - 1) return i
            return 8
        }
    }
}
