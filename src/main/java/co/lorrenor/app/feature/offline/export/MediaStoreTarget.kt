package co.lorrenor.app.feature.offline.export

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

/**
 * A new `Download/LorreNor/<name>.mkv` in MediaStore (Android 10 and up). It stays pending, so
 * the gallery does not show it, until [commit].
 */
@RequiresApi(Build.VERSION_CODES.Q)
class MediaStoreTarget(ctx: Context, name: String, title: String) : GalleryTarget {
    private val resolver = ctx.contentResolver
    private val uri: Uri = resolver.insert(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.mkv")
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.MIME_TYPE, OfflineExporter.MIME)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/LorreNor")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        },
    ) ?: throw IOException("MediaStore refused a new download")
    private val fd: ParcelFileDescriptor = try {
        resolver.openFileDescriptor(uri, "rw") ?: throw IOException("no file for $uri")
    } catch (e: Throwable) {
        runCatching { resolver.delete(uri, null, null) }
        throw e
    }
    private val stream = FileOutputStream(fd.fileDescriptor)
    override val channel: FileChannel = stream.channel
    override var committed = false
        private set

    override fun commit(): String {
        stream.close()
        fd.close()
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        committed = true
        return uri.toString()
    }

    override fun abort() {
        runCatching { stream.close() }
        runCatching { fd.close() }
        runCatching { resolver.delete(uri, null, null) }
    }
}
