/*
 * Exports a finished offline download to a single Matroska file in shared storage. export() marks
 * a title Queued, calls OfflineExportService.start, and launches a lazy IO job that waits on a
 * mutex, so exports run one after another. Inside the lock, make() checks preconditions, reads the
 * saved HLS playlists, checks free space and streams video, dub audio and subtitles through
 * MkvRemuxer into a GalleryTarget, which it commits or aborts. Per-title progress lives in one
 * StateFlow map that the UI and the progress notification read. The jobs map ties each id to its
 * Job for cancellation and duplicate checks.
 */
package co.lorrenor.app.feature.offline.export

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser

import co.lorrenor.app.R
import co.lorrenor.app.feature.offline.OfflineEngine
import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.app.feature.offline.faDigits
import co.lorrenor.app.feature.offline.heardDubbed
import co.lorrenor.app.feature.offline.masterUri
import co.lorrenor.app.feature.offline.sizeText

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(UnstableApi::class)
class OfflineExporter(
    private val ctx: Context,
    internal val engine: OfflineEngine,
    private val scope: CoroutineScope,
) {
    /**
     * Keyed by title id. A missing key means the title has no export activity, so clearing a state
     * removes the key instead of storing null.
     */
    private val _states = MutableStateFlow<Map<String, ExportState>>(emptyMap())
    val states: StateFlow<Map<String, ExportState>> = _states.asStateFlow()

    /**
     * Holds at most one Job per id. An entry leaves the map when its job ends or when cancel()
     * removes it.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    // Only one export runs at a time.
    private val turn = Mutex()

    /**
     * The module can replace this to control where output goes. The default builds a GalleryTarget
     * from the sanitized file name and the title label.
     */
    internal var target: (String, String) -> GalleryTarget = { name, title ->
        GalleryTarget.create(ctx, name, title)
    }

    /**
     * Done and Failed entries do not count, so a finished or failed export leaves this false.
     */
    val busy: Boolean
        get() = _states.value.values.any {
            it is ExportState.Queued || it is ExportState.Running
        }

    /**
     * From Android Q onward this is always false. Below Q it is true only while write access to
     * external storage is not granted.
     */
    fun needsStoragePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED

    fun export(id: String) {
        // A finished, failed or cancelled job for the same id does not block a new export.
        if (jobs[id]?.isActive == true) return
        set(id, ExportState.Queued)
        OfflineExportService.start(ctx)
        // LAZY start ensures the job is stored in jobs before its body runs. Otherwise the
        // identity checks against me could run before the entry exists.
        val job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            // This job's own handle, used to poll for cancellation and to tell its jobs entry
            // apart from a newer export of the same id.
            val me = coroutineContext[Job]!!
            // Queued exports wait here until the running one finishes.
            turn.withLock {
                // Read before make() so the failure notification still has the title when make()
                // throws.
                val saved = engine.library.get(id)
                try {
                    // The remuxer polls this lambda, so cancel() stops the export between writes
                    // rather than only at suspension points.
                    val path = make(id) { !me.isActive }
                    set(id, ExportState.Done(path))
                    // The library update is switched to the main thread.
                    withContext(Dispatchers.Main) {
                        engine.library.update(id) { it.copy(galleryUri = path) }
                    }
                    saved?.let { notifyDone(it, path) }
                } catch (e: CancellationException) {
                    // After cancel() the jobs entry is already gone and the state already cleared.
                    // If a newer export has since taken the id, its Queued state is left alone.
                    if (jobs[id] === me) set(id, null)
                } catch (e: ExportException) {
                    set(id, ExportState.Failed(e.message ?: FAILED))
                    saved?.let { notifyFailed(it, e.message ?: FAILED) }
                } catch (e: Throwable) {
                    // SegmentMissing gets its own message asking for a fresh download. Any other
                    // unexpected error gets the generic FAILED text.
                    val message = if (e is SegmentMissing) {
                        "بخشی از این عنوان روی گوشی پیدا نشد؛ یک بار دوباره دانلودش کن."
                    } else FAILED
                    set(id, ExportState.Failed(message))
                    saved?.let { notifyFailed(it, message) }
                }
            }
            // Removes only this job's own entry; a newer export of the same id keeps its entry.
            jobs.remove(id, me)
        }
        // Stored before start(), as the LAZY start requires.
        jobs[id] = job
        job.start()
    }

    fun cancel(id: String) {
        // The state is cleared at once, whether or not the job has reached a point where it
        // notices the cancellation.
        jobs.remove(id)?.cancel()
        set(id, null)
    }

    fun dismiss(id: String) {
        // Only failures can be dismissed. A Done state stays until forgetMissing() or a new export
        // replaces it.
        if (_states.value[id] is ExportState.Failed) set(id, null)
    }

    /**
     * Finds titles whose recorded gallery URI no longer resolves, blanks their galleryUri and
     * drops their export states.
     */
    fun forgetMissing() {
        scope.launch(Dispatchers.IO) {
            val dead = engine.library.titles.value
                .filter { it.galleryUri.isNotBlank() && !exists(it.galleryUri) }
            if (dead.isEmpty()) return@launch
            withContext(Dispatchers.Main) {
                dead.forEach { saved ->
                    engine.library.update(saved.id) { it.copy(galleryUri = "") }
                }
            }
            _states.update { all -> all - dead.map { it.id }.toSet() }
        }
    }

    /**
     * NEW_TASK lets this start from a non-activity context such as a notification. The read grant
     * lets the viewer open the content URI.
     */
    fun openIntent(uri: String): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri.toUri(), MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // Unknown results (no cursor, query failure) count as still present.
    private fun exists(uri: String): Boolean =
        runCatching {
            // Only _ID is requested. A row means present, an empty cursor means gone, and a null
            // cursor or an exception falls back to true.
            ctx.contentResolver.query(uri.toUri(), arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                .use { it?.moveToFirst() }
        }.getOrNull() ?: true

    private fun set(id: String, state: ExportState?) {
        _states.update { all -> if (state != null) all + (id to state) else all - id }
    }

    /**
     * Returns the committed output URI string. Checks run in order: title saved, download done, no
     * play blocker, storage permission, playlists readable, enough space.
     */
    private fun make(id: String, cancelled: () -> Boolean): String {
        val saved = engine.library.get(id)
            ?: throw ExportException("این عنوان دیگر روی گوشی نیست.")
        val item = engine.item(id)
        if (item == null || !item.done) throw ExportException("دانلود این عنوان هنوز تمام نشده.")
        engine.playBlocker()?.let { throw ExportException(it) }
        if (needsStoragePermission()) {
            throw ExportException("برای ذخیره در گالری، اجازهٔ دسترسی به حافظه لازم است.")
        }
        // The saved master must parse as a multivariant playlist. Only its first variant is used
        // as the video track.
        val segments = read(saved.masterUri) as? HlsMultivariantPlaylist
            ?: throw ExportException("فهرست این عنوان روی گوشی خوانده نشد.")
        val master = segments.variants.firstOrNull()?.url
            ?: throw ExportException("فهرست این عنوان روی گوشی خوانده نشد.")
        val video = segments(master)
        // Audio renditions without a URL are skipped. Missing language defaults to fa, and a blank
        // name gets a default label.
        val audios = segments.audios.mapNotNull { rendition ->
            val url = rendition.url ?: return@mapNotNull null
            AudioInput(
                segments = segments(url),
                language = rendition.format.language ?: "fa",
                name = rendition.name.ifBlank { "دوبله" },
            )
        }
        val dubbed = saved.version == "dubbed"
        // An original-language title with the dub flag and at least one dub rendition keeps only
        // the dub audio, through keepMainAudio.
        val heardDubbed = !dubbed && saved.dub && audios.isNotEmpty()
        // Dubbed output gets no subtitles. Otherwise only subtitle tracks whose file still exists
        // are embedded.
        val subtitles = if (dubbed || heardDubbed) {
            emptyList()
        } else saved.subtitles.mapNotNull { track ->
            File(track.file).takeIf(File::isFile)?.let {
                SubtitleInput(it.readText(), track.lang, track.label)
            }
        }
        val sources = video + audios.flatMap { it.segments }
        var total = 0L
        for (source in sources) {
            // Each segment URI string is used as the cache key, and the call reads from position 0
            // to the end. The sum is also passed to the remuxer as totalBytes.
            total += engine.cache.getCachedBytes(source.toString(), 0L, -1L)
        }
        // 64 MiB headroom on top of the cached media size.
        val need = total + (64L shl 20)
        val have = freeBytes
        // Example: 500 MiB cached needs 564 MiB. A freeBytes of 0 (unknown) falls outside 1 until
        // need, so the check is skipped.
        if (have in 1 until need) {
            throw ExportException(
                "فضای کافی روی گوشی نیست: ${sizeText(need)} لازم است و " +
                    "${sizeText(have)} آزاد است.",
            )
        }
        // The target is created only after every check passes, so an early failure leaves nothing
        // to abort.
        val target = target(fileName(saved), saved.label)
        try {
            // Starting at -1 ensures the first progress call is always reported.
            var reported = -1f
            val input = ExportInput(
                title = saved.label,
                main = video,
                dubs = audios,
                subtitles = subtitles,
                factory = engine.playbackFactory,
                totalBytes = total,
                mainAudioName = if (dubbed) "دوبله فارسی" else "صدای اصلی",
                mainAudioLanguage = if (dubbed) "fa" else null,
                keepMainAudio = !heardDubbed,
            )
            MkvRemuxer.remux(
                input = input,
                out = target.channel,
                writingApp = "LorreNor Android " + runCatching {
                    // versionName may be null or the lookup may fail. Either way the app name is
                    // followed by an empty version.
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                }.getOrNull().orEmpty(),
                progress = { fraction ->
                    if (fraction - reported >= 0.004f || fraction >= 1f) {
                        reported = fraction
                        set(id, ExportState.Running(fraction))
                    }
                },
                cancelled = cancelled,
            )
            return target.commit()
        } catch (error: Throwable) {
            // Any failure, including cancellation, aborts the partial output. The error is then
            // rethrown so export() can map it to a state.
            target.abort()
            throw error
        }
    }

    /**
     * Reads through the playback data source factory, so playlists come from the same source
     * playback uses.
     */
    private fun read(uri: String): HlsPlaylist {
        val link = Uri.parse(uri)
        return DataSourceInputStream(
            engine.playbackFactory.createDataSource(), DataSpec(link),
        ).use { stream ->
            HlsPlaylistParser().parse(link, stream)
        }
    }

    /**
     * Relative segment URLs are resolved against the media playlist's base URI. An empty playlist
     * is treated as an error.
     */
    private fun segments(playlist: Uri): List<Uri> {
        val text = read(playlist.toString())
        val media = text as? HlsMediaPlaylist
            ?: throw ExportException("فهرست این عنوان روی گوشی خوانده نشد.")
        if (media.segments.isEmpty()) throw ExportException("فهرست این عنوان روی گوشی خالی است.")
        return media.segments.map { segment ->
            UriUtil.resolveToUri(media.baseUri, segment.url)
        }
    }

    private val freeBytes: Long
        get() = runCatching {
            // From Q on, free space is measured on the app's external files directory, or the
            // internal files directory if that is null. Below Q it is measured on the external
            // storage root. Any failure yields 0.
            val anchor = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ctx.getExternalFilesDir(null) ?: ctx.filesDir
            } else {
                Environment.getExternalStorageDirectory()
            }
            StatFs(anchor.path).availableBytes
        }.getOrDefault(0L)

    internal fun progressNotification(): Notification {
        engine.ensureChannel()
        // Shows the first Running entry in map order. With none running, the bar is indeterminate
        // and the percentage reads 0.
        val running = _states.value.entries.firstOrNull { it.value is ExportState.Running }
        val title = running?.let { engine.library.get(it.key) }
        val progress = (running?.value as? ExportState.Running)?.progress ?: 0f
        val queued = _states.value.values.count { it is ExportState.Queued }
        // Progress is scaled to a maximum of 1000, so 0.4567 shows as 456 on the bar and 45 as a
        // percentage.
        return NotificationCompat.Builder(ctx, "offline_downloads")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(
                if (title != null) "انتقال «${title.label}» به گالری"
                else "انتقال به گالری",
            )
            .setContentText(
                buildString {
                    append(faDigits((progress * 100).toInt())).append('٪')
                    if (queued > 0) append(" · ").append(faDigits(queued)).append(" در صف")
                },
            )
            .setProgress(1000, (progress * 1000).toInt(), title == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(engine.openDownloadsIntent())
            .build()
    }

    /**
     * Uses the same number as the notification id as the PendingIntent request code, so each title
     * keeps its own intent. FLAG_UPDATE_CURRENT refreshes it on re-export.
     */
    private fun notifyDone(saved: SavedTitle, uri: String) {
        val note = NotificationCompat.Builder(ctx, "offline_downloads")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle("«${saved.label}» در گالری ذخیره شد")
            .setContentText("Download/LorreNor")
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx, NOTIFY_BASE + (saved.assetId % 100_000),
                    openIntent(uri),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        // Success and failure for one title share an id, so a later result replaces the earlier
        // notification.
        post(saved.assetId, note)
    }

    private fun notifyFailed(saved: SavedTitle, message: String) {
        val note = NotificationCompat.Builder(ctx, "offline_downloads")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle("انتقال «${saved.label}» به گالری انجام نشد")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setContentIntent(engine.openDownloadsIntent())
            .build()
        post(saved.assetId, note)
    }

    /**
     * Nothing is posted when notifications are disabled. Any exception from the manager is
     * swallowed so an export result is never lost to a notification error.
     */
    private fun post(assetId: Int, note: Notification) {
        engine.ensureChannel()
        runCatching {
            val manager = NotificationManagerCompat.from(ctx)
            if (manager.areNotificationsEnabled()) {
                // Example: assetId 123456 gives 7600 + 23456 = 31056.
                manager.notify(NOTIFY_BASE + (assetId % 100_000), note)
            }
        }
    }

    companion object {
        private const val FAILED = "انتقال به گالری انجام نشد. دوباره امتحان کن."
        const val MIME = "video/x-matroska"
        private const val NOTIFY_BASE = 7600
        const val FOREGROUND_ID = 7302

        /**
         * Example: label "Film · Part 1", heardDubbed and quality 720p give "Film - Part 1 - "
         * followed by the dub suffix, then " (720p)".
         */
        fun fileName(saved: SavedTitle): String {
            val base = buildString {
                append(saved.label.replace(" · ", " - "))
                if (saved.heardDubbed) append(" - دوبله فارسی")
                if (saved.qualityLabel.isNotBlank()) {
                    append(" (").append(saved.qualityLabel).append(')')
                }
            }
            // Reserved path characters and control characters become spaces, whitespace runs
            // collapse, and the name is cut to 120 characters. An empty result falls back to
            // "LorreNor".
            return base.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), " ")
                .replace(Regex("\\s+"), " ").trim().take(120).ifBlank { "LorreNor" }
        }
    }
}
