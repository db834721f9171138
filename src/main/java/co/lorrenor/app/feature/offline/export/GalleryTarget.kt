package co.lorrenor.app.feature.offline.export

import android.content.Context
import android.os.Build
import java.io.Closeable
import java.nio.channels.FileChannel

/**
 * Where a saved video is written.
 */
interface GalleryTarget : Closeable {
    val channel: FileChannel
    /** Whether [commit] has finished the file. */
    val committed: Boolean
    /** Finishes the file and returns its uri. */
    fun commit(): String
    /** Removes what was written. */
    fun abort()

    /**
     * Closing aborts an uncommitted target, so one used in use { } removes its output when the
     * block ends without a commit, and keeps a committed one.
     */
    override fun close() {
        if (!committed) abort()
    }

    companion object {
        fun create(ctx: Context, name: String, title: String): GalleryTarget {
            // From Q onward, output goes through MediaStore. Older devices get LegacyTarget, which
            // takes no title.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStoreTarget(ctx, name, title)
            } else {
                LegacyTarget(ctx, name)
            }
        }
    }
}
