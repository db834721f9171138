package co.lorrenor.app.feature.offline.export

/**
 * One Matroska track entry. [type] is the Matroska track type: 1 video, 2 audio, 17 subtitle.
 * Video fields are used for type 1 and audio fields for type 2; zero leaves them out.
 */
internal class MkvTrack(
    val number: Int,
    val type: Int,
    val codecId: String,
    val codecPrivate: ByteArray? = null,
    /** ISO 639-2. */
    val language: String = "und",
    val languageIetf: String? = null,
    val name: String? = null,
    val isDefault: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val displayWidth: Int = 0,
    val displayHeight: Int = 0,
    /** Nanoseconds per frame; 0 = not declared. */
    val defaultDurationNs: Long = 0,
    val samplingFrequency: Double = 0.0,
    val channels: Int = 0,
)
