package co.lorrenor.app.feature.offline.export

import java.io.IOException

/**
 * A segment of a [SegmentChain] could not be opened.
 * [index] is the chain position.
 */
internal class SegmentMissing(val index: Int, cause: Throwable) :
    IOException("segment $index could not be read", cause)
