/*
 * Holds the frame of a glass pass over video: bufferFor hands out a bitmap to draw into, show
 * publishes a bitmap with its placement and increments stamp so observers see each call even when
 * the same bitmap is passed again, and clear drops both references.
 */
package co.lorrenor.app.feature.player

import android.graphics.Bitmap
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import co.lorrenor.app.designsystem.glass.GlassBackdrop

/** بافر و فریمِ پاسِ شیشه روی ویدئو. */
@Stable
class VideoGlass(val backdrop: GlassBackdrop) {
    var frame by mutableStateOf<Bitmap?>(null); private set
    var place by mutableStateOf(FloatBox(0f, 0f, 0f, 0f)); private set
    var stamp by mutableIntStateOf(0); private set
    private var buffer: Bitmap? = null

    /**
     * A recycled or differently sized buffer is replaced by a new ARGB_8888 bitmap, which is then
     * kept for reuse.
     */
    fun bufferFor(width: Int, height: Int): Bitmap =
        buffer?.takeIf { !it.isRecycled && it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { buffer = it }

    fun show(bitmap: Bitmap, at: FloatBox) { place = at; frame = bitmap; stamp++ }
    fun clear() { frame = null; buffer = null }
}
