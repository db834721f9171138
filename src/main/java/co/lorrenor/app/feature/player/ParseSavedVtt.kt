package co.lorrenor.app.feature.player

import java.io.File

/** Parse a saved local subtitle file, or empty on any error. */
internal fun parseSavedVtt(saved: File): List<VttCue> =
    try {
        parseVtt(saved.readText())
    } catch (e: Throwable) {
        // Any Throwable, whether from reading or parsing, yields no cues.
        emptyList()
    }
