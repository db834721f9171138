package co.lorrenor.app.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One open sheet. Holds what is needed to host the content elsewhere
 * (the captured CompositionLocals, the chrome params, the lambda).
 */
class SheetEntry {
    /**
     * Null until captured; every field is snapshot state so a host recomposes when it changes.
     */
    var locals: CompositionLocalContext? by mutableStateOf(null)
    var title by mutableStateOf("")
    var onClose: () -> Unit by mutableStateOf({})

    /**
     * Defaults to three quarters of the available height.
     */
    var heightFraction by mutableFloatStateOf(0.75f)
    var content: @Composable () -> Unit by mutableStateOf<@Composable () -> Unit>({})
}
