/*
 * Renders one preset avatar cell for a given index. It looks up a resource id in items, loads that
 * id with Coil cropped to a circle, and calls onPreset with the id on tap. A preset is shown as
 * selected only while no custom image is set.
 */
package co.lorrenor.app.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// محتوای خانه‌های آواتار پیش‌فرض در شبکه.
class AvatarPresetItem(
    private val items: List<Int>,
    private val selectedPreset: Int,
    private val customImage: Any?,
    private val onPreset: (Int) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val resId = items[index]
        // Example: selectedPreset equal to resId gives selected only while customImage is null;
        // once a gallery image is picked, no preset is highlighted.
        val selected = selectedPreset == resId && customImage == null
        // The click reports the resource id, not the index, back to the caller.
        Box(
            modifier = Modifier.aspectRatio(1f).avatarCell(selected)
                .clickable { onPreset(resId) },
            contentAlignment = Alignment.TopStart,
        ) {
            // The resource id is the image model; with a null description, the image carries no
            // accessibility label.
            AsyncImage(
                model = resId,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
