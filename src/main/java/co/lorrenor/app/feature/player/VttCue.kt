package co.lorrenor.app.feature.player

/**
 * One parsed WebVTT cue: its time range in milliseconds and its text.
 */
data class VttCue(val startMs: Long, val endMs: Long, val text: String)
