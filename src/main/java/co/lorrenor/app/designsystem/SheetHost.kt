package co.lorrenor.app.designsystem

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Registry of currently open sheets.
 */
class SheetHost {
    /**
     * A snapshot list, so adding or removing a sheet recomposes whatever reads it.
     */
    internal val entries = mutableStateListOf<SheetEntry>()
}
