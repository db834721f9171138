package co.lorrenor.app.designsystem

import androidx.compose.runtime.Composable

@Composable
internal fun SheetEntryContent(entry: SheetEntry) {
  // Passes the entry's fields to SheetFrame unchanged.
  SheetFrame(
    title = entry.title,
    onClose = entry.onClose,
    heightFraction = entry.heightFraction,
    content = entry.content,
  )
}
