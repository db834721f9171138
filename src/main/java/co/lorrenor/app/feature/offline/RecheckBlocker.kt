package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableState

// Check-in with the default argument, then bumps blockerTick.
public suspend fun recheckBlocker(engine: OfflineEngine, blockerTick: MutableState<Int>) {
  engine.checkIn()
  // Runs only after checkIn returns; if checkIn throws, the tick stays unchanged.
  blockerTick.value = blockerTick.value + 1
}
