package co.lorrenor.app.feature.player

/**
 * One selectable quality. [variantId] identifies the variant;
 * [AUTO_VARIANT_ID] (0) marks the automatic choice.
 */
data class QualityOption(
    val label: String,
    val variantId: Int,
    val height: Int = 0,
    val width: Int = 0,
    val peakKbps: Int = 0,
    val codec: String = "",
    val bitDepth: Int = 0,
) {
    /**
     * Any option with variantId 0 counts as automatic, so real variants must use other ids.
     */
    val isAuto get() = variantId == AUTO_VARIANT_ID

    companion object {
        const val AUTO_VARIANT_ID = 0
        val Auto = QualityOption(label = "خودکار", variantId = AUTO_VARIANT_ID)
    }
}
