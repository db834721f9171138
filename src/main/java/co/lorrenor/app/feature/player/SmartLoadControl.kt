package co.lorrenor.app.feature.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Brain-gated buffer control. On top of the hard limits
 * ([MIN_BUFFER_MS]..[MAX_BUFFER_MS]) it stops loading once the forward
 * buffer reaches the brain's target.
 */
class SmartLoadControl(private val brain: BufferBrain) :
    DefaultLoadControl(
        DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
        MIN_BUFFER_MS, MAX_BUFFER_MS,
        BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        C.LENGTH_UNSET,
        /* prioritizeTimeOverSizeThresholds = */ true,
        /* backBufferDurationMs = */ 60_000,
        /* retainBackBufferFromKeyframe = */ true,
    ) {

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // Both sides are in microseconds. The brain can only stop loading earlier than the parent
        // would, even below MIN_BUFFER_MS, and never forces loading the parent refuses.
        if (parameters.bufferedDurationUs >= brain.forwardUs()) return false
        return super.shouldContinueLoading(parameters)
    }

    companion object {
        /**
         * Values are in milliseconds; both playback thresholds must stay at or below
         * MIN_BUFFER_MS, which must not exceed MAX_BUFFER_MS.
         */
        const val MIN_BUFFER_MS = 16_000
        const val MAX_BUFFER_MS = 150_000
        const val BUFFER_FOR_PLAYBACK_MS = 2_500
        const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000
    }
}
