package co.lorrenor.app.feature.offline

/**
 * One locally owned HLS request resolved from a deterministic offline URI.
 */
sealed interface OfflineName {
  val assetId: Int

  data class Master(
    override val assetId: Int,
    val variantId: Int,
    val noDub: Boolean = false,
  ) : OfflineName

  data class Playlist(
    override val assetId: Int,
    val ref: String,
  ) : OfflineName

  data class Segment(
    override val assetId: Int,
    val ref: String,
    val objectKey: String,
  ) : OfflineName
}
