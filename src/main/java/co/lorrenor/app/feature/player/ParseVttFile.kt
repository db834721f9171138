package co.lorrenor.app.feature.player

import java.io.File

/** Parse a VTT file from disk, or empty on any error. */
internal fun parseVttFile(file: File): List<VttCue> =
    try {
        parseVtt(file.readText())
    } catch (e: Throwable) {
        // Any Throwable, whether from reading or parsing, yields no cues.
        emptyList()
    }
