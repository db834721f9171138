/*
 * Turns WebVTT text into TextCue entries sorted by start time. parse normalises a leading
 * byte-order mark and line endings, splits the text on blank lines, takes the first line in each
 * block that matches TIMING as the cue timing, and takes the lines after it as the body. time
 * converts both timestamps to milliseconds, and clean strips tags from each body line. Blocks
 * without a parsable timing are skipped.
 */
package co.lorrenor.app.feature.offline.export

/**
 * Parses WebVTT into plain cues.
 */
internal object WebVtt {

    fun parse(vtt: String): List<TextCue> {
        val text = vtt.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val cues = mutableListOf<TextCue>()
        for (block in text.split(Regex("""\n[ \t]*\n"""))) {
            val lines = block.split('\n')
            val timingIndex = lines.indexOfFirst { TIMING.containsMatchIn(it) }
            if (timingIndex < 0) continue
            val match = TIMING.find(lines[timingIndex]) ?: continue
            val start = time(match.groupValues[1]) ?: continue
            val end = time(match.groupValues[2]) ?: continue
            val body = lines.drop(timingIndex + 1)
                .joinToString("\n") { clean(it) }
                .trim('\n', ' ', '\t')
            // Cues with a blank body, or whose end is not after their start (for example 00:05.000
            // --> 00:05.000), are dropped.
            if (body.isNotBlank() && end > start) cues.add(TextCue(start, end, body))
        }
        return cues.sortedBy { it.startMs }
    }

    /** Removes tags whose name is not in [KEEP], then applies fixed text replacements. */
    fun clean(line: String): String = TAG.replace(line) { m ->
        val name = m.groupValues[2].lowercase()
        // Kept tags are rebuilt without attributes, so "<b class=x>" becomes "<b>". Other tags,
        // such as "<v Bob>", are removed.
        if (name in KEEP) "<" + m.groupValues[1] + name + ">" else ""
    }.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", "\u00A0").replace("&lrm;", "\u200E").replace("&rlm;", "\u200F").replace("&amp;", "&")

    /** Parses a cue timestamp into milliseconds, or null when it is malformed. */
    private fun time(s: String): Long? {
        val parts = s.replace(',', '.').split(':')
        return runCatching {
            // A timestamp such as "01:02.5" has only two parts, so the hours are 0, the minutes
            // are 1 and rest is "02.5".
            val (h, m, rest) = when (parts.size) {
                3 -> Triple(parts[0].toLong(), parts[1].toLong(), parts[2])
                2 -> Triple(0L, parts[0].toLong(), parts[1])
                else -> return null
            }
            // The fraction is padded to three digits, so "02.5" gives 2000 + 500 ms. Adding 60000
            // ms for the minute makes 62500.
            val secParts = rest.split('.')
            val (sf, frac) = secParts[0].toLong() to (secParts.getOrNull(1) ?: "")
            ((h * 60 + m) * 60 + sf) * 1000 + frac.padEnd(3, '0').take(3).toLong()
        }.getOrNull()
    }

    private val KEEP = setOf("b", "i", "u")
    private val TIMING = Regex("""((?:\d{1,2}:)?\d{2}:\d{2}[.,]\d{1,3})\s*-->\s*((?:\d{1,2}:)?\d{2}:\d{2}[.,]\d{1,3})""")
    private val TAG = Regex("""<(/?)([a-zA-Z]*)[^>]*>""")
}
