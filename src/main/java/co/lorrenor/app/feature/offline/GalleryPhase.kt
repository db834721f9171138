/*
 * Defines the five phases a gallery can be in, Idle through Failed.
 */
package co.lorrenor.app.feature.offline

public enum class GalleryPhase {
  Idle,
  Queued,
  Running,
  Done,
  Failed,
}
