package co.lorrenor.app.feature.player

/** A box given by its left, top, right and bottom edges. */
data class FloatBox(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  /**
   * No ordering of edges is enforced, so width or height can be negative.
   */
  val width get() = right - left
  val height get() = bottom - top
}
