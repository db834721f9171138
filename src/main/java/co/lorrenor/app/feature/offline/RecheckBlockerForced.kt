/*
 * Forces an engine check-in, then signals state readers by incrementing a shared counter.
 */
package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

// Forced check-in, then bumps blockerTick.
public suspend fun recheckBlockerForced(engine: OfflineEngine, blockerTick: MutableState<Int>) {
  engine.checkIn(true)
  // Skipped if checkIn throws, so the tick counts only completed forced check-ins.
  blockerTick.value = blockerTick.value + 1
}
