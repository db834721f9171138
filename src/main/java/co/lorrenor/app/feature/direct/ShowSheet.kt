/*
 * Invoking it writes the captured thread into the shared sheetFor state, so Compose readers of
 * that state recompose with it.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.runtime.MutableState
import co.lorrenor.app.data.DirectThread

internal class ShowSheet(private val thread: DirectThread, private val sheetFor: MutableState<DirectThread?>) : () -> Unit {
    override fun invoke() {
        sheetFor.value = thread
    }
}
