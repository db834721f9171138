package co.lorrenor.app.feature.web

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Held in an object so each lambda is created once and every caller shares the same instance.
 */
object ComposableSingletons {
    // Arrow icon that leads back to the app
    internal val backToAppIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0627\u067e",
        )
    }
}
