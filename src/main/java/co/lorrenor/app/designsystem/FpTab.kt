package co.lorrenor.app.designsystem

/**
 * Bottom-nav tab config.
 *
 * @param route        Navigation route.
 * @param label        Short caption.
 * @param iconRes      Drawable resource id for the tab glyph.
 * @param isProfile    True for the Profile tab.
 */
data class FpTab(
    val route: String,
    val label: String,
    val iconRes: Int,
    val isProfile: Boolean = false,
    val isDirect: Boolean = false,
)
