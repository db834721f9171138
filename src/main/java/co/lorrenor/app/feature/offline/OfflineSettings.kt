package co.lorrenor.app.feature.offline

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The downloader's preferences, kept in a plain [SharedPreferences]. The
 * [version] flow ticks on every change so observers can react without the
 * whole store becoming a `Flow`.
 */
class OfflineSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("fp_offline_settings", Context.MODE_PRIVATE)

    /**
     * Counts changes since this instance was created; it starts at 0 each time and is not
     * persisted.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    // Video quality for downloads: "ask" | "high" | "mid" | "low".
    var quality: String
        get() = prefs.getString("quality", QUALITY_ASK) ?: QUALITY_ASK
        set(v) = set { putString("quality", v) }

    // Download only over Wi-Fi.
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", false)
        set(v) = set { putBoolean("wifi_only", v) }

    // Auto-delete a title after this many days. 0 = never.
    var keepDays: Int
        get() = prefs.getInt("keep_days", 30)
        set(v) = set { putInt("keep_days", v) }

    // Delete a title once it has been watched.
    var deleteWatched: Boolean
        get() = prefs.getBoolean("delete_watched", false)
        set(v) = set { putBoolean("delete_watched", v) }

    // Save the subtitle tracks together with the media.
    var saveSubtitles: Boolean
        get() = prefs.getBoolean("save_subtitles", true)
        set(v) = set { putBoolean("save_subtitles", v) }

    /**
     * Every setter goes through here, so each change bumps version exactly once.
     */
    private fun set(block: android.content.SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(block).apply()
        // apply() updates the in-memory values at once and writes to disk later, so observers
        // reacting to the tick already read the new value.
        _version.value++
    }

    companion object {
        const val QUALITY_ASK = "ask"
        const val QUALITY_HIGH = "high"
        const val QUALITY_MID = "mid"
        const val QUALITY_LOW = "low"

        /**
         * Keep-days choices in display order; 0 means never delete.
         */
        val KEEP_CHOICES = listOf(7, 14, 30, 0)
    }
}
