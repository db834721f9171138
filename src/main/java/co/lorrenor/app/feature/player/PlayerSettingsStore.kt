/*
 * Persists player settings in a Preferences DataStore and exposes them as a Flow, with defaults
 * filled in for absent keys. Every write goes through update: the current preferences are mapped
 * to PlayerSettings, the caller's transform changes that object, and all fields are written back
 * in one edit. The top-level functions are thin wrappers that build such transforms for subtitle
 * language, audio mode, track selection and the subtitle toggle.
 */
package co.lorrenor.app.feature.player

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import co.lorrenor.app.data.TextTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Reads & writes the [PlayerSettings] to the DataStore. */
class PlayerSettingsStore(private val context: Context) {

    /**
     * Emits a new PlayerSettings on each DataStore change. Missing keys take the defaults in
     * toSettings, so an empty store yields the default settings.
     */
    val flow: Flow<PlayerSettings> = context.playerDataStore.data.map { it.toSettings() }

    suspend fun update(transform: (PlayerSettings) -> PlayerSettings) {
        // The transform runs inside edit, so it sees the latest stored values, and DataStore
        // serializes concurrent updates. Every key is rewritten, not only the changed ones, so
        // after the first update the defaults become explicit stored values.
        context.playerDataStore.edit { p ->
            val s = transform(p.toSettings())
            p[SUB_SIZE] = s.subSize
            p[SUB_COLOR] = s.subColorArgb
            p[SUB_BG] = s.subBgArgb
            p[SUB_BG_OPACITY] = s.subBgOpacity
            p[SUB_BOTTOM] = s.subBottom
            p[SUB_WEIGHT] = s.subWeight
            p[SUB_FONT] = s.subFont
            p[SPEED] = s.speed
            p[SKIP] = s.skip
            p[SUBS_ON] = s.subtitlesEnabled
            p[TRACK_ID] = s.selectedTrackId
            p[SUB_LANG] = s.subtitleLang
            p[SUB_DUAL] = s.subtitleDual
            p[SUB_ORDER] = s.subtitleOrder
            p[AUDIO_MODE] = s.audioMode
            p[CHAT_OPACITY] = s.chatOpacity
            // Stores the key string, which toSettings turns back into a value through
            // VideoFit.from.
            p[VIDEO_FIT] = s.videoFit.key
        }
    }

    private companion object {
        val SUB_SIZE = intPreferencesKey("sub_size")
        val SUB_COLOR = intPreferencesKey("sub_color")
        val SUB_BG = intPreferencesKey("sub_bg")
        val SUB_BG_OPACITY = intPreferencesKey("sub_bg_opacity")
        val SUB_BOTTOM = intPreferencesKey("sub_bottom")
        val SUB_WEIGHT = intPreferencesKey("sub_weight")
        val SUB_FONT = stringPreferencesKey("sub_font")
        val SPEED = floatPreferencesKey("speed")
        val SKIP = intPreferencesKey("skip")
        val SUBS_ON = booleanPreferencesKey("subs_on")
        val TRACK_ID = intPreferencesKey("track_id")
        val SUB_LANG = stringPreferencesKey("sub_lang")
        val SUB_DUAL = stringPreferencesKey("sub_dual")
        val SUB_ORDER = stringPreferencesKey("sub_order")
        val AUDIO_MODE = stringPreferencesKey("audio_mode")
        val CHAT_OPACITY = intPreferencesKey("chat_opacity")
        val VIDEO_FIT = stringPreferencesKey("video_fit")

        /**
         * subtitleOrder and audioMode are normalized on read: any stored value other than "other"
         * or "dub", including none, reads as "fa" or "orig". For example, a stored "DUB" reads as
         * "orig". The color literals need toInt because they exceed Int's range.
         */
        fun Preferences.toSettings() = PlayerSettings(
            subSize = this[SUB_SIZE] ?: 26,
            subColorArgb = this[SUB_COLOR] ?: 0xFFFFFFFF.toInt(),
            subBgArgb = this[SUB_BG] ?: 0xFF000000.toInt(),
            subBgOpacity = this[SUB_BG_OPACITY] ?: 55,
            subBottom = this[SUB_BOTTOM] ?: 16,
            subWeight = this[SUB_WEIGHT] ?: 700,
            subFont = this[SUB_FONT] ?: "Tahoma",
            speed = this[SPEED] ?: 1f,
            skip = this[SKIP] ?: 5,
            subtitlesEnabled = this[SUBS_ON] ?: true,
            selectedTrackId = this[TRACK_ID] ?: -1,
            subtitleLang = this[SUB_LANG] ?: "",
            subtitleDual = this[SUB_DUAL] ?: "",
            subtitleOrder = if (this[SUB_ORDER] == "other") "other" else "fa",
            audioMode = if (this[AUDIO_MODE] == "dub") "dub" else "orig",
            chatOpacity = this[CHAT_OPACITY] ?: 70,
            videoFit = VideoFit.from(this[VIDEO_FIT]),
        )
    }
}

/** Выставляет язык субтитров и сбрасывает второй язык. */
internal suspend fun applySubtitleCode(
    store: PlayerSettingsStore,
    code: String,
) {
    // Sets the primary language and clears the second one, but leaves subtitlesEnabled unchanged,
    // unlike updateSubtitleCode.
    store.update { it.copy(subtitleLang = code, subtitleDual = "") }
}

/**
 * ثبتِ کُد زبان زیرنویس انتخابی در تنظیمات. کُد null زیرنویس را خاموش
 * می‌کند؛ در غیر این صورت زیرنویس روشن و دوِمِ دوزبانه پاک می‌شود.
 */
suspend fun updateSubtitleCode(store: PlayerSettingsStore, code: String?) {
    // A null code only switches subtitles off and leaves subtitleLang as it was.
    store.update {
        if (code == null) {
            it.copy(subtitlesEnabled = false)
        } else {
            it.copy(subtitlesEnabled = true, subtitleLang = code, subtitleDual = "")
        }
    }
}

internal suspend fun setHearMode(store: PlayerSettingsStore, mode: String) {
    // The mode is stored as given, but toSettings reads anything other than "dub" as "orig". For
    // example, "original" comes back as "orig".
    store.update { it.copy(audioMode = mode) }
}

/**
 * Replaces the stored settings with [settings]. Must be called from a
 * coroutine. In dub mode, the current subtitles toggle is kept.
 */
internal suspend fun applyDubSubtitles(
    store: PlayerSettingsStore,
    dub: Boolean,
    settings: PlayerSettings,
) {
    // The whole settings object replaces the stored one. Only subtitlesEnabled carries over from
    // the current value, and only when dub is true.
    store.update { current ->
        if (dub) settings.copy(subtitlesEnabled = current.subtitlesEnabled) else settings
    }
}

/**
 * Applies [tracks] to the stored settings. Must be called from a coroutine.
 * In dub mode, the current subtitles toggle is kept.
 */
internal suspend fun applyTracks(
    store: PlayerSettingsStore,
    tracks: List<TextTrack>,
    inDub: Boolean,
) {
    store.update { current ->
        val next = current.withBoth(tracks)
        // withBoth derives the next settings from the current ones and tracks. In dub mode the
        // toggle is then restored from the current settings.
        if (inDub) next.copy(subtitlesEnabled = current.subtitlesEnabled) else next
    }
}

internal suspend fun toggleSubtitles(store: PlayerSettingsStore) {
    // Flips the value read inside the edit, so two quick calls cancel out instead of both reading
    // the same old state.
    store.update { settings -> settings.copy(subtitlesEnabled = !settings.subtitlesEnabled) }
}
