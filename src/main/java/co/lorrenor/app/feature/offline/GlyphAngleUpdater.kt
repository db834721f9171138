package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableFloatState

private class GlyphAngleUpdater(val start: Long, val angle: MutableFloatState) :
	Function1<Long, Unit> {
    override fun invoke(it: Long) {
		// One full turn every 1100 ms
		val elapsed = ((it / 1e6.toLong()) - this.start) % 1100L
		// Example: 550 ms into a turn gives 550 / 1100 * 360 = 180 degrees.
		setGlyphAngle(this.angle, elapsed / 1100f * 360f)
	}
}
