package co.lorrenor.app.feature.offline

private class FrameMillisConverter : Function1<Long, Long> {
    override fun invoke(frameTimeNanos: Long): Long {
        // Integer division truncates, so 2_999_999 ns becomes 2 ms.
        return frameTimeNanos / 1e6.toLong()
    }
}
