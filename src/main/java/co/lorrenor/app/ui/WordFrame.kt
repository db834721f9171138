package co.lorrenor.app.ui

/**
 * Where a single word sits inside its text block.
 */
internal class WordFrame(
    val left: Float,
    val top: Float,
    val width: Float,
    val u: Float,
)
