package co.lorrenor.app.feature.offline.export

import java.util.Locale

internal object Languages {
    /**
     * Maps a language tag to an ISO 639-2 code. A tag that is neither known nor three
     * letters long, or no tag at all, gives "und".
     */
    fun iso6392(code: String?): String {
        if (code == null) return "und"
        val bare = code.trim().lowercase(Locale.ROOT)
        val lang = bare.substringBefore('-')
        // The region is dropped: "fa-IR" gives "per". An unknown three-letter code passes through
        // as is, and anything else gives "und".
        return iso6391To6392[lang] ?: if (lang.length == 3) lang else "und"
    }

    /**
     * These are the bibliographic ISO 639-2 forms ("fre", "ger", "chi"), not the terminology ones.
     */
    private val iso6391To6392 = mapOf(
        "fa" to "per", "en" to "eng", "ar" to "ara", "tr" to "tur", "fr" to "fre",
        "de" to "ger", "es" to "spa", "ru" to "rus", "ja" to "jpn", "ko" to "kor",
        "zh" to "chi", "it" to "ita", "hi" to "hin", "pt" to "por", "nl" to "dut",
        "sv" to "swe", "ku" to "kur", "az" to "aze",
    )
}
