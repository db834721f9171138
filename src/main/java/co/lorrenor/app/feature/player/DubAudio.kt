package co.lorrenor.app.feature.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Tracks

/**
 * Persian-dub audio handling: detects Persian audio tracks among the
 * loaded tracks and sets the player's preferred audio language.
 */
object DubAudio {

  const val DUB = "dub"
  const val ORIGINAL = "orig"

  /** True when this format's language is Persian (`fa`, `fas` or `per`). */
  fun isDub(f: Format): Boolean {
    // A missing language is never the dub; lowercasing lets tags such as "FA" match.
    val l = f.language?.lowercase() ?: return false
    // Accepts the ISO 639-1 code and both ISO 639-2 codes for Persian.
    return l == "fa" || l == "fas" || l == "per"
  }

  /** True when the loaded tracks include a Persian audio track. */
  fun hasDub(tracks: Tracks): Boolean =
    tracks.groups.any { g ->
      g.type == C.TRACK_TYPE_AUDIO && (0 until g.length).any { isDub(g.getTrackFormat(it)) }
    }

  /** The currently selected audio is the dub. */
  fun dubPlaying(tracks: Tracks): Boolean =
    tracks.groups.any { g ->
      g.type == C.TRACK_TYPE_AUDIO &&
        (0 until g.length).any { i -> g.isTrackSelected(i) && isDub(g.getTrackFormat(i)) }
    }

  /** Prefers Persian audio when [dub], otherwise drops the preference; no-op when already set. */
  fun apply(player: Player, dub: Boolean) {
    val lang = if (dub) "fa" else null
    val tsp = player.trackSelectionParameters
    val current = tsp.preferredAudioLanguages.firstOrNull()
    // Only the first preferred language is compared, so a list already led by "fa" is left
    // untouched.
    if (current == lang) return
    if (lang == null && tsp.preferredAudioLanguages.isEmpty()) return
    // Replaces the whole preferred list, either with just "fa" or with nothing when null.
    player.trackSelectionParameters = tsp.buildUpon().setPreferredAudioLanguage(lang).build()
  }
}
