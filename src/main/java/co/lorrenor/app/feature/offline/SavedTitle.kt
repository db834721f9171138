package co.lorrenor.app.feature.offline

import kotlinx.serialization.Serializable

/** One saved (offline) movie or series episode. */
@Serializable
data class SavedTitle(
    val id: String,                 // see idFor
    val assetId: Int,
    val movieId: Int = 0,
    val slug: String,
    val title: String,
    val isSeries: Boolean = false,
    val season: Int = 0,
    val episode: Int = 0,
    val episodeTitle: String = "",
    val posterUrl: String = "",
    val posterFile: String = "",    // local cover filename
    val variantId: Int = 0,
    val qualityLabel: String = "",
    val estBytes: Long = 0,
    val sizeExact: Boolean = false,
    val durationSec: Int = 0,
    val introEndSec: Int = 0,
    val hasDub: Boolean = false,
    val version: String = "",
    val dub: Boolean = false,
    val noDub: Boolean = false,     // the source has no dub
    val subtitles: List<SavedSubtitle> = emptyList(), // local subtitle sidecars
    val subtitleLangs: List<String> = emptyList(),    // lang codes of `subtitles`
    val createdAt: Long = 0,
    val completedAt: Long = 0,
    val lastPlayedAt: Long = 0,
    val positionMs: Long = 0,
    val watched: Boolean = false,
    val galleryUri: String = ""     // saved gallery video uri once exported
) {
    /** Display title; series episodes get the season/episode suffix. */
    val label: String get() = if (isSeries && season > 0 && episode > 0) "$title · ${episodeLabel()}" else title
    /**
     * Performs no range check of its own. label appends it only when season and episode are both
     * positive, but a direct call on a movie formats both as zero.
     */
    fun episodeLabel(): String = "فصل ${faDigits(season)} · قسمت ${faDigits(episode)}"

    companion object {
        /**
         * Ids derive only from assetId, so saving the same asset again yields the same id; for
         * example assetId 42 gives "a42".
         */
        fun idFor(assetId: Int) = "a$assetId"
    }
}
