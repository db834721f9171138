/*
 * Writes a plain file through one RandomAccessFile channel. Commit closes the file and returns its
 * file uri; abort closes it and deletes the file.
 */
package co.lorrenor.app.feature.offline.export

import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel

/** A plain file, opened for reading and writing through its own [raf]. */
class FileTarget(val file: File) : GalleryTarget {
    private val raf = RandomAccessFile(file, "rw")
    override val channel: FileChannel = raf.channel
    override var committed = false
        private set

    override fun commit(): String {
        raf.close()
        committed = true
        return Uri.fromFile(file).toString()
    }
    override fun abort() {
        aborted = true
        // runCatching lets abort run on a file that is already closed without throwing.
        runCatching { raf.close() }
        runCatching { file.delete() }
    }
    var aborted = false
        private set
}
