/*
 * Presents the listed URIs as one continuous DataReader. Each URI gets its own DataSource, opened
 * lazily on the first read that needs it. When a source reports end of input, it is closed and the
 * next one is opened within the same read call. Callers therefore see end of input only after the
 * last segment. A failed open becomes SegmentMissing carrying the segment's position.
 */
package co.lorrenor.app.feature.offline.export

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.Closeable
import java.io.IOException

/**
 * One `DataReader` across the chapter's segments: the parser never sees a seam.
 */
@OptIn(UnstableApi::class)
internal class SegmentChain(
    private val factory: DataSource.Factory,
    private val uris: List<Uri>,
    /** Called with the byte count of each successful read. */
    private val onBytes: (Int) -> Unit = {},
) : DataReader, Closeable {
    // -1 means nothing is open yet; the first read advances it to 0.
    private var index = -1
    private var current: DataSource? = null

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (true) {
            val src = current ?: run {
                index++
                if (index >= uris.size) return C.RESULT_END_OF_INPUT
                factory.createDataSource().also { s ->
                    try { s.open(DataSpec(uris[index])) }
                    catch (e: IOException) { runCatching { s.close() }; throw SegmentMissing(index, e) }
                }.also { current = it }
            }
            val n = src.read(buffer, offset, length)
            if (n != C.RESULT_END_OF_INPUT) { onBytes(n); return n }
            src.close(); current = null   // advance to the next segment
        }
    }

    // Setting index to uris.size makes any later read return end of input instead of reopening a
    // segment.
    override fun close() { runCatching { current?.close() }; current = null; index = uris.size }
}
