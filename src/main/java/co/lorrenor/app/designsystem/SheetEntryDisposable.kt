package co.lorrenor.app.designsystem

import androidx.compose.runtime.DisposableEffectResult

private class SheetEntryDisposable(private val host: SheetHost, private val entry: SheetEntry) :
  DisposableEffectResult {
  override fun dispose() {
    // Unregisters the entry from host.entries once its effect leaves composition.
    host.entries.remove(entry)
  }
}
