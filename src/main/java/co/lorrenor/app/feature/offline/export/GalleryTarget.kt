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
    /** Finishes the file and returns its uri. */
    fun commit(): String
    /** Removes what was written. */
    fun abort()

    /**
     * Closing always aborts, so an uncommitted target used in use { } removes its output when the
     * block ends.
     */
    override fun close() {
        abort()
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
