package co.lorrenor.app.feature.player

import java.io.File

/**
 * A missing, unreadable or malformed saved file yields no cues, not an exception.
 */
internal suspend fun loadSavedVttCues(saved: File): List<VttCue> =
    runCatching { parseVtt(saved.readText()) }.getOrDefault(emptyList())
