/*
 * Renders the gallery cell of the avatar grid as a grid-item lambda: a square, clickable box that
 * calls onGallery on tap. When a custom image is present, the cell shows that image cropped to a
 * circle and marks itself selected through avatarCell. Otherwise it draws a faint plus sign
 * instead.
 */
package co.lorrenor.app.ui.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// خانه‌ی «گالری» در شبکه‌ی آواتار؛ با کلیک onGallery را صدا می‌زند.
internal class AvatarGalleryItem(
    private val customImage: Any?,
    private val onGallery: () -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
    /**
     * Called by the lazy grid with the item scope; what it draws depends only on customImage and
     * onGallery, captured at construction.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope) {
        // Any non-null value counts as a custom image, so the gallery cell is marked selected
        // whenever one has been picked.
        val hasCustom = customImage != null
        Box(
            modifier = Modifier.aspectRatio(1f).avatarCell(selected = hasCustom)
                .clickable(onClick = onGallery),
            contentAlignment = Alignment.Center,
        ) {
            // A non-null customImage is passed unchanged as the AsyncImage model.
            if (customImage != null) {
                // تصویر انتخابی کاربر، داخل دایره
                AsyncImage(
                    model = customImage,
                    contentDescription = "تصویر انتخابی",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // علامت «+» کم‌رنگ
                Canvas(modifier = Modifier.size(22.dp)) {
                    // Stroke width is converted from dp to pixels with the draw scope's density;
                    // at density 2, for example, that is 4.4 px on a 44 px canvas.
                    val stroke = 2.2.dp.toPx()
                    // Vertical bar through the horizontal centre, from top to bottom; round caps
                    // extend half a stroke past each end.
                    drawLine(
                        color = Afx.faint,
                        start = Offset(size.width / 2f, 0f),
                        end = Offset(size.width / 2f, size.height),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                    // Horizontal bar through the vertical centre; with the first line it forms the
                    // plus, crossing at the canvas centre.
                    drawLine(
                        color = Afx.faint,
                        start = Offset(0f, size.height / 2f),
                        end = Offset(size.width, size.height / 2f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}
