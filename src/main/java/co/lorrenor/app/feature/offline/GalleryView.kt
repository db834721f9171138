/*
 * Pairs a phase with progress, message and uri, which default to zero or empty.
 */
package co.lorrenor.app.feature.offline

public data class GalleryView(
  val phase: GalleryPhase,
  val progress: Float = 0f,
  val message: String = "",
  val uri: String = "",
)
