package co.lorrenor.app.designsystem.glass

/** Cache key for the lens: everything the lens is built from. */
internal data class LensKey(
    val style: GlassStyle,
    val w: Float,
    val h: Float,
    val pad: Int,
    val radii: List<Float>,
    val density: Float,
    val press: Int,
    val glow: Int,
    val presence: Int,
    val tx: Int,
    val ty: Int,
)
