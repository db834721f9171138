package co.lorrenor.app.feature.player

/**
 * آخرین تنظیمات پخش: اندازه/رنگ/اوپاسیتی زمینه/مکان زیرنویس،
 * سرعت، زمان جهش، زیرنویس روشن/خاموش، فونت.
 */
data class PlayerSettings(
    val subSize: Int = 26,
    val subColorArgb: Int = 0xFFFFFFFF.toInt(),
    val subBgArgb: Int = 0xFF000000.toInt(),
    val subBgOpacity: Int = 55,
    val subBottom: Int = 16,
    val subWeight: Int = 700,
    val subFont: String = "Tahoma",
    val speed: Float = 1f,
    val skip: Int = 5,
    val subtitlesEnabled: Boolean = true,
    val selectedTrackId: Int = -1,
    val subtitleLang: String = "",        // کد زبان زیرنویس فیلم (مثل 'fa')
    val subtitleDual: String = "",        // کد دوم برای نمایش دوزبانه
    // ترتیب نمایش زیرنویس دوزبانه.
    val subtitleOrder: String = "fa",
    val audioMode: String = "orig",       // orig | dub
    val chatOpacity: Int = 70,            // شفافیت‌پس‌زمینهٔ چت.
    val videoFit: VideoFit = VideoFit.FIT,
)
