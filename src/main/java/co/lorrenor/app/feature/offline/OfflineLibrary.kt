package co.lorrenor.app.feature.offline

/* A saved unit matches a version when both or neither are the dubbed release. */
fun SavedTitle.isVersion(v: String) = (version == "dubbed") == (v == "dubbed")

/** Exact saved unit including dub/sub track. */
fun List<OfflineItem>.savedUnit(
  slug: String,
  season: Int,
  episode: Int,
  version: String = "",
) = firstOrNull {
  it.title.slug == slug &&
    it.title.season == season &&
    it.title.episode == episode &&
    it.title.isVersion(version)
}

/** True when the unit is flagged as dub or its version is dubbed. */
val SavedTitle.heardDubbed: Boolean
  get() = dub || version == "dubbed"

/** The local master URI of this saved unit. */
val SavedTitle.masterUri: String
  get() = OfflineNames.master(assetId, variantId, noDub)

/**
 * Prefer the copy matching the requested dub/sub track, otherwise the first
 * copy of the same unit.
 */
fun List<OfflineItem>.unitCopy(
  slug: String,
  season: Int,
  episode: Int,
  preferDub: Boolean = false,
): OfflineItem? {
  val units = filter {
    it.title.slug == slug &&
      it.title.season == season &&
      it.title.episode == episode
  }
  return units.firstOrNull { it.title.heardDubbed == preferDub }
    ?: units.firstOrNull()
}

// Renders ASCII digits as Extended Arabic-Indic (Persian) digits.
fun faDigits(n: Any): String = n.toString().map { c ->
  if (c in '0'..'9') ('\u06F0' + (c - '0')) else c
}.joinToString("")
