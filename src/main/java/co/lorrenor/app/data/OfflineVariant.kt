package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// Вариант качества эпизода с размерами для офлайна.
@Serializable
data class OfflineVariant(
    val id: Int = 0,
    val quality_label: String = "",
    val height: Int = 0,
    val bitrate_kbps: Int = 0,
    val video_codec: String = "",
    val video_profile: String = "",
    val bit_depth: Int = 0,
    val codecs: String = "",
    val measured: Boolean = false,
    // Размер. size_exact=true → точный; иначе используется прогноз est_bytes.
    val bytes: Long = 0,
    val size_exact: Boolean = false,
    val est_bytes: Long = 0,  // прогноз размера (с дубляжом)

    // Размер БЕЗ дубляжа. 0 = нет.
    val bytes_no_dub: Long = 0,
    val size_no_dub_exact: Boolean = false,
) {
    /** Размер: точный, иначе прогноз; 0 — нет. */
    val sizeBytes: Long get() = if (bytes > 0) bytes else est_bytes
    /**
     * Exactness needs bytes > 0 too, because with bytes at 0 sizeBytes falls back to the est_bytes
     * forecast, which is never exact.
     */
    val sizeIsExact: Boolean get() = bytes > 0 && size_exact

    /** Тот же вариант, но БЕЗ дубляжа — подставляем их размер/точность, если они заданы. */
    fun withoutDub(): OfflineVariant = if (bytes_no_dub > 0)
        /**
         * If bytes_no_dub is 0, the dubbed sizes are kept. Otherwise est_bytes is overwritten too,
         * so no dubbed estimate remains. Example: bytes=0, est_bytes=900, bytes_no_dub=700 gives
         * sizeBytes 700.
         */
        copy(bytes = bytes_no_dub, size_exact = size_no_dub_exact, est_bytes = bytes_no_dub) else this

    // Нулевые числовые поля передаются как null.
    fun asVariant() = Variant(id = id, quality_label = quality_label,
        height = height.takeIf { it > 0 }, bitrate_kbps = bitrate_kbps.takeIf { it > 0 },
        video_codec = video_codec, video_profile = video_profile,
        bit_depth = bit_depth.takeIf { it > 0 }, codecs = codecs, measured = measured)
}
