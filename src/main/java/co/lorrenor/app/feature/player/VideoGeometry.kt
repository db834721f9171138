package co.lorrenor.app.feature.player

/** هندسهٔ ویدئو: ابعاد، نسبتِ پیکسل و شیوهٔ جای‌دادن. */
data class VideoGeometry(
    val width: Int = 0,
    val height: Int = 0,
    val pixelRatio: Float = 1f,
    val fit: VideoFit = VideoFit.FIT,
) {
    companion object {
        /**
         * Default values: zero size, unit pixel ratio, FIT.
         */
        val Unknown = VideoGeometry()
    }
}
