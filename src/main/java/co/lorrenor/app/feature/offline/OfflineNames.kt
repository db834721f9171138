/*
 * Builds and parses offline URIs shaped as prefix, positive asset id, slash, then a name. parse
 * maps each name to one OfflineName kind: master, playlist (ref plus .m3u8) or segment (ref plus
 * encoded object key). master builds the first kind.
 */
package co.lorrenor.app.feature.offline

import java.net.URLDecoder

/**
 * The deterministic offline URI names.
 */
object OfflineNames {
  const val PREFIX = "offln://"
  private val MASTER = Regex("""master-v(\d+)(-nodub)?""")
  private val MEDIA = Regex("""([av]\d+)(?:(\.m3u8)|/(.+))""")

  fun master(assetId: Int, variantId: Int, noDub: Boolean = false) =
    "$PREFIX$assetId/master-v$variantId${if (noDub) "-nodub" else ""}"

  fun titlePrefix(assetId: Int) = "$PREFIX$assetId/"

  fun parse(uri: String): OfflineName? {
    if (!uri.startsWith(PREFIX)) return null
    // Index 8 is the length of PREFIX, so the two must change together.
    val rest = uri.substring(8)
    val slash = rest.indexOf('/')
    // Rejects a missing slash and an empty asset id.
    if (slash <= 0) return null
    val assetId = rest.substring(0, slash).toIntOrNull()?.takeIf { it > 0 }
      ?: return null
    val name = rest.substring(slash + 1)
    // Master is tried first: "master-v3-nodub" gives variant 3 with noDub true.
    MASTER.matchEntire(name)?.let {
      val id = it.groupValues[1].toIntOrNull()?.takeIf { n -> n > 0 }
        ?: return null
      return OfflineName.Master(assetId, id, it.groupValues[2].isNotEmpty())
    }
    // "a2.m3u8" gives Playlist a2, while "v5/x%20y.ts" gives Segment v5 with key "x y.ts".
    val media = MEDIA.matchEntire(name) ?: return null
    val ref = media.groupValues[1]
    return if (media.groupValues[2].isNotEmpty()) {
      OfflineName.Playlist(assetId, ref)
    } else {
      OfflineName.Segment(
        assetId = assetId,
        ref = ref,
        objectKey = decodePath(media.groupValues[3]) ?: return null,
      )
    }
  }

  fun decodePath(encoded: String): String? {
    val decoded = runCatching {
      encoded.split('/').joinToString("/") {
        // Escaping "+" keeps a literal plus from decoding to a space.
        URLDecoder.decode(it.replace("+", "%2B"), "UTF-8")
      }
    }.getOrNull() ?: return null
    // Blank keys and any ".." path part yield null.
    if (decoded.isBlank() || decoded.split('/').any { it == ".." }) return null
    return decoded
  }

  fun bundleQuery(assetId: Int, ref: String): Map<String, String> =
    if (ref.startsWith("a")) {
      mapOf("asset_id" to assetId.toString(), "audio_id" to ref.removePrefix("a"))
    } else {
      mapOf("asset_id" to assetId.toString(), "variant_id" to ref.removePrefix("v"))
    }
}
