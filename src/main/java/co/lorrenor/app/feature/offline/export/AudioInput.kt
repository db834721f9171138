package co.lorrenor.app.feature.offline.export

import android.net.Uri

/**
 * One extra audio stream: a dub with segments of its own, a language and a name.
 */
class AudioInput(
    val segments: List<Uri>,
    val language: String,
    val name: String,
)
