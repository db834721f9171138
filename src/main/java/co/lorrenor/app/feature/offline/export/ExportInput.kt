package co.lorrenor.app.feature.offline.export

import android.net.Uri
import androidx.media3.datasource.DataSource

/**
 * What goes into an export: the video's segments, its extra streams and the factory
 * that reads them.
 */
class ExportInput(
    /** Written into the file as the title. */
    val title: String,
    /** The main video's segments, played one after another as one track. */
    val main: List<Uri>,
    /** Dubs, each an extra audio stream. */
    val dubs: List<AudioInput>,
    val subtitles: List<SubtitleInput>,
    val factory: DataSource.Factory,
    val totalBytes: Long,
    /** Name and language of the main audio track. */
    val mainAudioName: String = "صدای اصلی",
    val mainAudioLanguage: String? = null,
    /** Whether the main audio is kept. */
    val keepMainAudio: Boolean = true,
)
