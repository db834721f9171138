package co.lorrenor.app.data

/**
 * Values the app needs at runtime, kept as XOR-masked integer arrays and unmasked on demand.
 */
object Vault {

    /**
     * Masked with key 0x3D, which rescueHosts uses to unmask it. Any replacement must be produced
     * by mask() with that same key.
     */
    private val rescueHostData = intArrayOf(
        12, 240, 115, 246, 40, 185, 61, 179, 123, 172, 52, 174,
    )
    // Placeholder: masked key bytes go here.
    private val publicKeyData = IntArray(91)
    // Placeholder: masked key bytes go here.
    private val sealKeyData = IntArray(32)
    // Placeholder: masked salt bytes go here.
    private val pathSaltData = IntArray(16)

    // Each value is masked once: byte = plain[i] xor ((k + i * 131) and 0xFF).
    fun open(v: IntArray, k: Int): ByteArray {
        val out = ByteArray(v.size)
        // Byte i is unmasked with (k + i * 131) and 0xFF. For k = 0x3D and i = 1 that gives 61 +
        // 131 = 192. toByte() keeps only the low 8 bits.
        for (i in v.indices) out[i] = (v[i] xor ((k + i * 131) and 0xFF)).toByte()
        return out
    }

    // The exact inverse of open() for the same key.
    fun mask(b: ByteArray, k: Int): IntArray =
        IntArray(b.size) { i -> (b[i].toInt() and 0xFF) xor ((k + i * 131) and 0xFF) }

    /** Hosts decoded from the masked data, split on '|' with blank entries dropped. */
    val rescueHosts: List<String>
        get() = String(open(rescueHostData, k = 0x3D)).split('|').filter { it.isNotBlank() }

    /** The unmasked public key bytes. */
    val publicKey: ByteArray
        get() = open(publicKeyData, k = 0x71)

    /** The unmasked seal key bytes. */
    val sealKey: ByteArray
        get() = open(sealKeyData, k = 0x1B)

    /** The unmasked path salt bytes. */
    val pathSalt: ByteArray
        get() = open(pathSaltData, k = 0x52)

}
