package co.lorrenor.app.ui

/** Center and height of the spot the mark flies to on exit. */
internal class MarkPlace(val cx: Float, val cy: Float, val height: Float)
