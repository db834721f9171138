package co.lorrenor.app.feature.offline.export

/** One demuxed sample: its track, time in microseconds, keyframe flag and payload. */
internal class Sample(val trackId: Int, val timeUs: Long, val key: Boolean, val data: ByteArray)
