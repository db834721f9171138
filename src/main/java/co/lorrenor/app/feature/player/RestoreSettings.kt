package co.lorrenor.app.feature.player

/**
 * بازگردانی تنظیماتِ ذخیره‌شده؛ در حالتِ دوبله، تصمیمِ روشن/خاموشِ
 * زیرنویس از تنظیماتِ فعلی حفظ می‌شود.
 */
suspend fun restoreSettings(store: PlayerSettingsStore, inDub: Boolean, settings: PlayerSettings) {
    // In dub mode the current on/off flag wins over the restored one.
    store.update { cur ->
        if (inDub) settings.copy(subtitlesEnabled = cur.subtitlesEnabled) else settings
    }
}
