/*
 * Provides the content of the "more" button as a composable function object: it draws an
 * FpRoundButton with the fixed label and a MoreVert icon, and sends each click to onMore.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import co.lorrenor.app.designsystem.FpRoundButton

/** محتوای دکمهٔ «بیشتر». */
internal class MoreButtonContent(private val onMore: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() = FpRoundButton("بیشتر", onClick = onMore, icon = true) {
        Icon(Icons.Default.MoreVert, contentDescription = null)
    }
}
