package co.lorrenor.app.feature.offline

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.designsystem.FpTheme

internal object ComposableSingletonsDownloadsScreenKt {
    /**
     * Section titles are fixed Persian text, so they are the same for every item.
     */
    internal var lambda2: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle("در حال دانلود")
    }

    internal var lambda3: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle("آمادهٔ تماشا")
    }

    /**
     * This placeholder goes in a lazy list item, so it needs LazyItemScope.
     */
    internal var lambda4: @Composable (LazyItemScope.() -> Unit) = {
        EmptyDownloads()
    }

    /**
     * The null content description keeps this decorative icon out of accessibility services.
     */
    internal var lambda1: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Settings, null, Modifier.size(20.dp),
            tint = FpTheme.textSoft
        )
    }
}
