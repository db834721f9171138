package co.lorrenor.app.data

// Which version of a title to play.
const val ORIGINAL = "original"
/**
 * versionFor returns only DUBBED or an empty string, never ORIGINAL.
 */
const val DUBBED = "dubbed"

// True when the catalog lists a dub under the "season-episode" key (defaults to "0-0").
fun MovieDetail.hasDubbed(season: Int = 0, episode: Int = 0): Boolean =
    "$season-$episode" in dubbed_versions

// Whether this title has any dubbed version at all, regardless of season and episode.
fun MovieDetail.hasAnyDubbed(): Boolean =
    dubbed_versions.isNotEmpty()

// The version value to request: dubbed only when it was chosen and the catalog confirms
// it, otherwise empty (the default version).
fun MovieDetail.versionFor(chosen: String, season: Int = 0, episode: Int = 0): String =
    if (chosen == DUBBED && hasDubbed(season, episode)) DUBBED else ""
