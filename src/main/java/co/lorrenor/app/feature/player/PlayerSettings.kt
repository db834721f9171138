package co.lorrenor.app.feature.player

import android.content.Context
import androidx.compose.ui.text.font.FontFamily
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import co.lorrenor.app.designsystem.fpFontFamily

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

/**
 * The top-level delegate keeps a single DataStore for "player_prefs" per process, since DataStore
 * does not allow two active instances over one file.
 */
internal val Context.playerDataStore: DataStore<Preferences> by preferencesDataStore(name = "player_prefs")

/** فونت‌های زیرنویس: نام فونت → برچسب فارسی. */
val SUBTITLE_FONTS = listOf(
    "Tahoma" to "پیش‌فرض (تاهوما)",
    "IRANSansX" to "ایران‌سنس",
    "IRANYekan" to "ایران‌یکان",
    "YekanBakh" to "یکان‌بخ",
    "Modam" to "مدام",
    "PelakFA" to "پلاک",
    "Manshoor" to "منشور",
    "Mahoor" to "مهور",
    "Veno" to "ونو",
    "SFArabicRounded" to "گرد (عربی)",
)

/** نگاشت حالت تناسب تصویر به Media3. */
fun VideoFit.resizeMode(): Int = when (this) {
    // Every value other than FIT, CROP included, maps to RESIZE_MODE_FILL.
    VideoFit.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
}

/**
 * Only CROP crops the video; every other value scales to fit.
 */
fun VideoFit.scalingMode(): Int = when (this) {
    VideoFit.CROP -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    else -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
}

/** فونت زیرنویس: فونت‌های فارسی از fpFontFamily، بقیه SansSerif پلتفرم. */
fun subtitleFontFamily(name: String): FontFamily {
    // All listed names share fpFontFamily. Tahoma, SFArabicRounded and any unknown name get
    // SansSerif.
    return when (name) {
        "IRANSansX", "IRANYekan", "YekanBakh", "Mahoor", "Veno", "Modam", "Manshoor", "PelakFA" -> fpFontFamily
        else -> FontFamily.SansSerif
    }
}
