package co.lorrenor.app.feature.player

import java.io.File

/**
 * Any read or parse failure gives an empty list instead of throwing.
 */
internal suspend fun loadVttCues(file: File): List<VttCue> = runCatching {
    parseVtt(file.readText())
}.getOrDefault(emptyList())
