package co.lorrenor.app.feature.offline.export

/** One cue: start, end (milliseconds), and text. */
class TextCue(
    /** Cue start, milliseconds. */
    val startMs: Long,
    /** Cue end, milliseconds. */
    val endMs: Long,
    /** Display text. */
    val text: String,
)
