package co.lorrenor.app.ui.auth

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import co.lorrenor.app.feature.profile.loadSampledBitmap
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.AuthStep
import co.lorrenor.app.ui.SecretFace
import java.io.ByteArrayOutputStream

/**
 * Branches are tried in order and the first match wins, so the Start cases must stay ahead of the
 * plain Start fallback.
 */
private fun headingFor(vm: AuthFlowViewModel): Heading = when {
    vm.step == AuthStep.Start && vm.face == SecretFace.None ->
        Heading("ورود یا ثبت‌نام", "شماره موبایل یا نام کاربری‌ات را وارد کن.")
    vm.step == AuthStep.Start && vm.face == SecretFace.Password ->
        Heading("خوش برگشتی!", "رمز عبورت را وارد کن.")
    // Reached only when face is neither None nor Password.
    vm.step == AuthStep.Start && vm.otpCtx == "2fa" ->
        Heading("تایید دومرحله‌ای", "برای امنیت حسابت، کد پیامک‌شده را وارد کن.")
    vm.step == AuthStep.Start ->
        Heading("ورود با کد تایید", "کد پیامک‌شده را وارد کن.")
    vm.step == AuthStep.PhoneEntry && vm.phoneEntryCtx == "reset" ->
        Heading("بازیابی رمز عبور", "شماره موبایل حسابت را وارد کن.")
    vm.step == AuthStep.PhoneEntry ->
        Heading("ورود با کد تایید", "شماره موبایل حسابت را وارد کن.")
    vm.step == AuthStep.ResetCode -> Heading("بازیابی رمز عبور", "کد پیامک‌شده را وارد کن.")
    vm.step == AuthStep.ResetPass -> Heading("رمز عبور جدید", "یک رمز که راحت یادت بماند انتخاب کن.")
    vm.step == AuthStep.RegCode -> Heading("تایید شماره موبایل", "به فیلم‌پارتی خوش اومدی!")
    vm.step == AuthStep.RegAccount -> Heading("ساخت حساب", "نام کاربری و رمز عبورت را انتخاب کن.")
    else -> Heading("تقریباً تمومه!", "نام مستعار و تصویر پروفایلت را انتخاب کن.")
}

// Center-crops the picked image to a square, scales it to 512x512 and returns it as a PNG data URL.
private fun galleryDataUrl(ctx: Context, uri: Uri): String? {
    val raw = loadSampledBitmap(ctx, uri, 1600) ?: return null
    val side = minOf(raw.width, raw.height)
    // The crop is centered on the longer side, e.g. 1600x1200 gives side 1200 at offset (200, 0).
    val cropped = Bitmap.createBitmap(raw, (raw.width - side) / 2, (raw.height - side) / 2, side, side)
    val scaled = Bitmap.createScaledBitmap(cropped, 512, 512, true)
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect.
    scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps line breaks out of the data URL.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setUriState(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}
