@file:JvmName("PlayerSettingsKt")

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
