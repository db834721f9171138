package co.lorrenor.app.feature.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import co.lorrenor.app.R

import java.io.ByteArrayOutputStream

/**
 * The fixed default-avatar art set: `res/drawable/avatar_01..avatar_20`.
 */
object AvatarArt {

    /** The whole set, as drawable resources. */
    val PRESET_RES: List<Int> = listOf(
        R.drawable.avatar_01, R.drawable.avatar_02, R.drawable.avatar_03,
        R.drawable.avatar_04, R.drawable.avatar_05, R.drawable.avatar_06,
        R.drawable.avatar_07, R.drawable.avatar_08, R.drawable.avatar_09,
        R.drawable.avatar_10, R.drawable.avatar_11, R.drawable.avatar_12,
        R.drawable.avatar_13, R.drawable.avatar_14, R.drawable.avatar_15,
        R.drawable.avatar_16, R.drawable.avatar_17, R.drawable.avatar_18,
        R.drawable.avatar_19, R.drawable.avatar_20,
    )

    /** The placeholder shown for a user with no avatar. */
    fun defaultRes(gender: String? = null): Int = R.drawable.ic_avatar_default

    /**
     * A preset as a `data:` URL: the drawable re-encoded as a 512x512 PNG.
     */
    fun dataUrl(ctx: Context, resId: Int): String {
        val src = BitmapFactory.decodeResource(ctx.resources, resId)
        // Already 512x512 art is used as is; anything else is scaled to exactly 512x512, ignoring
        // its aspect ratio.
        val bmp = if (src.width != 512 || src.height != 512) {
            Bitmap.createScaledBitmap(src, 512, 512, true)
        } else src
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the Base64 on one line, because line breaks would break the data URL.
        val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/png;base64,$b64"
    }
}

/**
 * Decodes the image at [uri], halving it while its longer side stays at least [maxSide], so a
 * large photo is never decoded at full size. Null when the image can't be opened or decoded.
 */
fun loadSampledBitmap(ctx: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
}.getOrNull()
