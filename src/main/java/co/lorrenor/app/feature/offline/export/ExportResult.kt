package co.lorrenor.app.feature.offline.export

/** Frame and cue counts of a finished export, with its duration. */
class ExportResult(
    val videoFrames: Int,
    val audioFrames: List<Int>,
    val subtitleCues: List<Int>,
    val durationMs: Long,
)
