package co.lorrenor.app.feature.offline

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The saved titles on this device and the last verified entitlement window, kept in one
 * [LibraryFile] under the engine's root. Every change is written through at once.
 */
class OfflineLibrary internal constructor(private val file: File) {
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  private var data: LibraryFile = runCatching {
    json.decodeFromString(LibraryFile.serializer(), file.readText())
  }.getOrDefault(LibraryFile())
  private val _titles = MutableStateFlow(data.titles)
  val titles: StateFlow<List<SavedTitle>> = _titles.asStateFlow()

  internal val entitledUntil: Long get() = data.entitledUntil
  internal val lastCheckAt: Long get() = data.lastCheckAt

  fun get(id: String): SavedTitle? = data.titles.firstOrNull { it.id == id }

  /** Replaces the record [id] with [change] of it; an unknown id changes nothing. */
  fun update(id: String, change: (SavedTitle) -> SavedTitle) = edit { f ->
    f.copy(titles = f.titles.map { if (it.id == id) change(it) else it })
  }

  /** Adds [t], or replaces the record with its id. */
  internal fun put(t: SavedTitle) = edit { f -> f.copy(titles = f.titles.filterNot { it.id == t.id } + t) }

  internal fun remove(id: String) = edit { f -> f.copy(titles = f.titles.filterNot { it.id == id }) }

  internal fun entitle(until: Long, checkedAt: Long) = edit { it.copy(entitledUntil = until, lastCheckAt = checkedAt) }

  @Synchronized
  private fun edit(change: (LibraryFile) -> LibraryFile) {
    data = change(data)
    _titles.value = data.titles
    file.parentFile?.mkdirs()
    runCatching { file.writeText(json.encodeToString(LibraryFile.serializer(), data)) }
  }
}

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
