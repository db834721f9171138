package co.lorrenor.app.feature.offline.export

import java.io.ByteArrayOutputStream

/** H.264/H.265 NAL/parameter-set plumbing for fMP4 extraction. */
internal object NalUnits {

    /** NAL units with their Annex-B framing stripped (empty ones dropped). 3-byte codes double as
     *  4-byte ones: a start code always ends `0 0 1`, so `0 0 0 1` reduces to it and any extra
     *  zeros belong to the gap — trimmed off the end of the preceding unit. */
    fun split(b: ByteArray, len: Int = b.size): List<IntArray> {
        // Every start is the index just past a 00 00 01, so begin is always at least 3.
        val starts = ArrayList<Int>()
        var i = 2
        while (i < len) {
            when {
                // No start code can end at i, i + 1 or i + 2
                b[i] > 1 -> i += 3
                b[i] == 1.toByte() && b[i - 1] == 0.toByte() && b[i - 2] == 0.toByte() -> {
                    starts += i + 1
                    i += 3
                }
                else -> i++
            }
        }
        val out = ArrayList<IntArray>(starts.size)
        for (n in starts.indices) {
            val begin = starts[n]
            // Minus 3 drops the next unit's 00 00 01; the last unit runs to len.
            var end = if (n + 1 < starts.size) starts[n + 1] - 3 else len
            // This also trims any trailing zero bytes of the unit itself. For 00 00 00 01 65 AA 00
            // 00 00 01 41, the first unit is [4, 6).
            while (end > begin && b[end - 1] == 0.toByte()) end--   // a 4-byte start code's extra zero
            if (end > begin) out += intArrayOf(begin, end)
        }
        return out
    }

    /**
     * Since split drops empty units, every array returned here has at least one byte for h264Type
     * and h265Type.
     */
    fun nals(b: ByteArray): List<ByteArray> = split(b).map { b.copyOfRange(it[0], it[1]) }

    /** The 4-byte-length-prefixed form fMP4 samples carry. */
    fun toLengthPrefixed(b: ByteArray, len: Int = b.size): ByteArray {
        val nals = split(b, len)
        // For example, units of 5 and 3 bytes give 4 + 5 + 4 + 3 = 16 bytes.
        val size = nals.sumOf { 4 + it[1] - it[0] }
        val out = ByteArray(size)
        var o = 0
        for (range in nals) {
            val n = range[1] - range[0]
            // Big-endian 32-bit length, matching the 0xFF and lengthSizeMinusOne 3 written into
            // avcC and hvcC.
            out[o++] = (n ushr 24).toByte(); out[o++] = (n ushr 16).toByte()
            out[o++] = (n ushr 8).toByte(); out[o++] = n.toByte()
            System.arraycopy(b, range[0], out, o, n); o += n
        }
        return out
    }

    fun h264Type(nal: ByteArray) = nal[0].toInt() and 0x1F
    fun h265Type(nal: ByteArray) = (nal[0].toInt() shr 1) and 0x3F

    /** Drop the emulation-prevention bytes (00 00 03 → 00 00) a raw RBSP still carries — the SPS
     *  parser reads past an NAL header on an unescaped copy. Calling it on an already-clean input is
     *  harmless except one pathological shape, 00 00 03 03, which a real RBSP never contains. */
    fun unescape(b: ByteArray, from: Int): ByteArray {
        val out = ByteArrayOutputStream(b.size)
        var z = 0
        // Counting starts at from, so the NAL header (1 byte for H.264, 2 for H.265) is left out
        // of the output.
        for (i in from until b.size) {
            val v = b[i].toInt() and 0xFF
            if (z >= 2 && v == 3) { z = 0; continue }   // the escape byte
            out.write(v)
            // The zero run resets after a dropped escape, so 00 00 03 00 00 03 loses both 03s.
            z = if (v == 0) z + 1 else 0
        }
        return out.toByteArray()
    }

    // ---- avcC -------------------------------------------------------------------------------

    fun avcC(sps: List<ByteArray>, pps: List<ByteArray>): ByteArray {
        require(sps.isNotEmpty() && pps.isNotEmpty()) { "H.264 without SPS/PPS" }
        val first = sps.first()
        val o = ByteArrayOutputStream()
        o.write(1)                      // configurationVersion
        // Bytes 1 to 3 follow the 1-byte NAL header; an SPS shorter than 4 bytes throws.
        o.write(first[1].toInt() and 0xFF)   // profile_idc
        o.write(first[2].toInt() and 0xFF)   // profile_compatibility
        o.write(first[3].toInt() and 0xFF)   // level_idc
        o.write(0xFF)                   // 4-byte NAL lengths
        // The SPS count sits in the low 5 bits, so it must stay at 31 or below.
        o.write(0xE0 or sps.size)
        for (s in sps) { o.write16(s.size); o.write(s) }
        o.write(pps.size)
        for (p in pps) { o.write16(p.size); o.write(p) }
        // High-profile streams add the chroma/bit-depth bytes.
        val profile = first[1].toInt() and 0xFF
        if (profile == 100 || profile == 110 || profile == 122 || profile == 144) {
            val (chroma, bl, bc) = h264Chroma(first)
            o.write(0xFC or chroma); o.write(0xF8 or bl); o.write(0xF8 or bc); o.write(0) // 0 SPS-ext
        }
        return o.toByteArray()
    }

    /** chroma_format_idc + bit depths minus 8 from the SPS's high-profile fields. */
    fun h264Chroma(sps: ByteArray): IntArray {
        val r = BitReader(unescape(sps, 1))
        // Skips constraint flags and level_idc (16 bits) to reach seq_parameter_set_id.
        val profile = r.u(8); r.skip(16); r.ue() // seq_parameter_set_id
        // Other profiles are implicitly 4:2:0 at 8 bits: chroma 1 and depths minus 8 of 0.
        if (profile !in HIGH_PROFILES) return intArrayOf(1, 0, 0)
        val chroma = r.ue()
        // separate_colour_plane_flag is present only for 4:4:4.
        if (chroma == 3) r.skip(1)
        return intArrayOf(chroma, r.ue(), r.ue())
    }

    // ---- hvcC -------------------------------------------------------------------------------

    /** Parses just enough of the first SPS to fill the hvcC header. */
    fun parseHevcSps(sps: ByteArray): HevcSps {
        val r = BitReader(unescape(sps, 2))
        r.skip(4)   // sps_video_parameter_set_id
        val maxSub = r.u(3)
        val nesting = r.u(1)
        val profileSpace = r.u(2)
        val tier = r.u(1)
        val profileIdc = r.u(5)
        val compat = r.uLong(32)
        val constraints = r.uLong(48)
        val level = r.u(8)
        val subProfilePresent = BooleanArray(maxSub); val subLevelPresent = BooleanArray(maxSub)
        for (i in 0 until maxSub) { subProfilePresent[i] = r.u(1) == 1; subLevelPresent[i] = r.u(1) == 1 }
        // profile_tier_level pads the sub-layer flags out to 8 two-bit slots.
        if (maxSub > 0) repeat(8 - maxSub) { r.skip(2) }   // reserved_zero_2bits
        repeat(maxSub) {
            // 88 bits of sub-layer profile fields, then 8 bits of sub-layer level.
            if (subProfilePresent[it]) r.skip(88)
            if (subLevelPresent[it]) r.skip(8)
        }
        r.ue()   // sps_seq_parameter_set_id
        val chroma = r.ue()
        if (chroma == 3) r.skip(1)
        val width = r.ue()
        val height = r.ue()
        if (r.u(1) == 1) repeat(4) { r.ue() }   // conformance_window
        // Both are bit_depth_minus8 values, written as-is into hvcC.
        val bitDepthLuma = r.ue(); val bitDepthChroma = r.ue()
        return HevcSps(
            profileSpace = profileSpace, tier = tier, profileIdc = profileIdc,
            compatibility = compat, constraints = constraints, level = level,
            maxSubLayersMinus1 = maxSub, temporalIdNested = nesting, chroma = chroma,
            bitDepthLumaMinus8 = bitDepthLuma, bitDepthChromaMinus8 = bitDepthChroma,
            width = width, height = height,
        )
    }

    class HevcSps(
        val profileSpace: Int, val tier: Int, val profileIdc: Int, val compatibility: Long, val constraints: Long, val level: Int,
        val maxSubLayersMinus1: Int, val temporalIdNested: Int, val chroma: Int, val bitDepthLumaMinus8: Int, val bitDepthChromaMinus8: Int,
        val width: Int, val height: Int,
    )

    fun hvcC(vps: List<ByteArray>, sps: List<ByteArray>, pps: List<ByteArray>): ByteArray {
        require(vps.isNotEmpty() && sps.isNotEmpty() && pps.isNotEmpty()) { "H.265 without VPS/SPS/PPS" }
        val s = parseHevcSps(sps.first())
        val o = ByteArrayOutputStream()
        o.write(1)   // configurationVersion
        o.write(s.profileSpace shl 6 or (s.tier shl 5) or s.profileIdc)
        /**
         * The 32 compatibility flags, most significant byte first.
         */
        repeat(4) { o.write((s.compatibility ushr (8 * (3 - it)) and 0xFF).toInt()) }
        repeat(6) { o.write((s.constraints ushr (8 * (5 - it)) and 0xFF).toInt()) }
        o.write(s.level)
        o.write(0xF0); o.write(0)                     // reserved | min_spatial_segmentation 0
        o.write(0xFC)                                 // reserved | parallelismType 0 (unknown)
        o.write(0xFC or s.chroma)
        o.write(0xF8 or s.bitDepthLumaMinus8)
        o.write(0xF8 or s.bitDepthChromaMinus8)
        o.write16(0)                                  // avgFrameRate unspecified
        /**
         * + binds tighter than shl, so maxSub 0 with nesting 1 gives 8 | 4 | 3 = 0x0F.
         */
        o.write(s.maxSubLayersMinus1 + 1 shl 3 or (s.temporalIdNested shl 2) or 3) // lengthSizeMinusOne 3
        o.write(3)                                    // three arrays
        /**
         * 32, 33 and 34 are the VPS, SPS and PPS NAL types, and the array_completeness bit stays
         * 0.
         */
        for ((type, list) in listOf(32 to vps, 33 to sps, 34 to pps)) {
            o.write(type); o.write16(list.size)
            for (n in list) { o.write16(n.size); o.write(n) }
        }
        return o.toByteArray()
    }

    /**
     * Lengths and counts above 65535 lose their high bits.
     */
    private fun ByteArrayOutputStream.write16(v: Int) { write((v shr 8) and 0xFF); write(v and 0xFF) }

    // Profiles whose SPS carries chroma_format_idc and the bit depths.
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
}
