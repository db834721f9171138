package co.lorrenor.app.feature.offline

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Holds the draw arguments so each DrawScope pass forwards them, with the live angle and progress
 * states, to drawLook.
 */
private class OfflineControlsLambda5(
	val look: DlLook,
	val arcStart: Long,
	val arcSweep: Long,
	val clockwise: Boolean,
	val strokeWidth: Long,
	val radius: Long,
	val angle: MutableFloatState,
	val progress: State<Float?>
) :
	Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
		drawLook(this.look, this.arcStart, this.arcSweep, this.clockwise, this.strokeWidth, this.radius, this.angle, this.progress, scope)
	}
}
