package co.lorrenor.app.feature.player

import co.lorrenor.app.feature.player.FloatBox
import co.lorrenor.app.feature.player.VideoFit
import co.lorrenor.app.feature.player.VideoGeometry
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** En mode CROP: la surface que la vidéo recadrée occuperait réellement,
 *  centrée sur la surface source, avec l’aspect de la vidéo. Hors CROP,
 *  ou si l’écart d’aspect reste sous 1 %, la surface est rendue telle quelle. */
internal fun framePlacement(surface: FloatBox, geometry: VideoGeometry): FloatBox {
    // Outside CROP mode the surface is never reshaped.
    if (geometry.fit != VideoFit.CROP) return surface
    // A zero or negative pixelRatio counts as square pixels, so the width is not scaled to zero.
    val px = if (geometry.pixelRatio > 0f) geometry.pixelRatio else 1f
    val videoW = geometry.width * px
    val videoH = geometry.height
    if (videoW <= 0f || videoH <= 0f || surface.width <= 0f || surface.height <= 0f) return surface
    val videoAspect = videoW / videoH
    val surfaceAspect = surface.width / surface.height
    // A relative gap under 1 % (e.g. 1.78 against 1.77, about 0.6 %) keeps the surface unchanged.
    if (abs(videoAspect - surfaceAspect) / surfaceAspect < 0.01f) return surface
    val cx = (surface.left + surface.right) / 2f
    val cy = (surface.top + surface.bottom) / 2f
    return if (videoAspect > surfaceAspect) {
        // For a wider video the height is kept and the box overflows sideways: a 1000×1000 surface
        // at aspect 2 gives w = 2000, spanning cx−1000 to cx+1000.
        val w = surface.height * videoAspect
        FloatBox(cx - w / 2f, surface.top, cx + w / 2f, surface.bottom)
    } else {
        val h = surface.width / videoAspect
        FloatBox(surface.left, cy - h / 2f, surface.right, cy + h / 2f)
    }
}

/** Taille d’échantillon préservant le rapport, d’au plus maxPixels pixels,
 *  jamais agrandie, AVEC PLANCHER 2×2. Les DEUX côtés sont bornés par le
 *  même rapport. */
internal fun copySize(width: Float, height: Float, maxPixels: Int): Pair<Int, Int> {
    if (width < 1f || height < 1f) return 2 to 2
    // Example: 4000×3000 with maxPixels 3 000 000 gives ratio 0.5, so 2000×1500. A maxPixels of
    // zero ends at the 2×2 floor.
    val ratio = sqrt(maxPixels / (width * height))
    val scale = ratio.coerceAtMost(1f)
    return maxOf(2, (width * scale).roundToInt()) to maxOf(2, (height * scale).roundToInt())
}
