package co.lorrenor.app.feature.offline

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.designsystem.FpTheme

internal object ComposableSingletonsWatchLibraryScreenKt {
    /**
     * This placeholder is typed for a grid item scope so it can sit inside a lazy grid.
     */
    internal var lambda2: @Composable (LazyGridItemScope.() -> Unit) = {
        EmptyShelf()
    }

    /**
     * The null content description leaves this 20 dp icon unannounced by accessibility services.
     */
    internal var lambda1: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Settings, null, Modifier.size(20.dp),
            tint = FpTheme.textSoft
        )
    }
}
