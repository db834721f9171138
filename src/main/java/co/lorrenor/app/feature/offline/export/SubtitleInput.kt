package co.lorrenor.app.feature.offline.export

/**
 * A WebVTT subtitle ready to be muxed into the finished file.
 */
class SubtitleInput(
    /** Raw WebVTT text. */
    val vtt: String,
    /** Language code. */
    val language: String,
    /** Display name. */
    val name: String,
)
