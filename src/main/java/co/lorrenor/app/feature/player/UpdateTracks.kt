package co.lorrenor.app.feature.player

import co.lorrenor.app.data.TextTrack

/**
 * فهرستِ زیرنویس‌های فیلم را در تنظیمات ثبت می‌کند. در پخش دوبله‌شده،
 * تصمیمِ روشن/خاموشِ کاربر عوض نمی‌شود.
 */
suspend fun updateTracks(store: PlayerSettingsStore, tracks: List<TextTrack>, inDub: Boolean) {
    store.update { cur ->
        val withBoth = withBoth(cur, tracks)
        // cur is the state before the update, so in dub mode the flag that withBoth sets is
        // dropped.
        if (inDub) withBoth.copy(subtitlesEnabled = cur.subtitlesEnabled) else withBoth
    }
}
