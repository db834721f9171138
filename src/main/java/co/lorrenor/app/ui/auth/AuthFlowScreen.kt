/*
 * Drives the sign-in, password-reset and registration screens from one shared view model, whose
 * `step` picks the panel and whose `face` and context strings pick the heading and the secret
 * input. Each panel reads and writes fields on that model directly and calls its submit or
 * navigation methods. The view model then moves `step`, which makes the outer screen slide to the
 * next panel. `errorNonce` is kept here and given to the panels so their fields can shake each
 * time a new error appears. The gallery picker turns a chosen image into a square PNG data URL
 * that the profile step stores on the model.
 */
package co.lorrenor.app.ui.auth

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.designsystem.FpBrandLogo
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.profile.AvatarArt
import co.lorrenor.app.feature.profile.loadSampledBitmap
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.AuthStep
import co.lorrenor.app.ui.SecretFace
import co.lorrenor.app.ui.UnameState
import co.lorrenor.app.ui.VMFactory
import java.io.ByteArrayOutputStream

/**
 * Top-level entry for the auth flow. Renders the brand logo + animated heading, a progress
 * indicator (visible once the user is in the registration flow), the active panel inside an
 * [AnimatedContent] with a directional slide + cross-fade based on the step's rank, and an error
 * line that fades in under the panel when [AuthFlowViewModel.error] is set.
 */
@Composable
fun AuthFlowScreen(
    factory: VMFactory,
    onSuccess: () -> Unit,
) {
    // The model comes from the factory through `viewModel`, so the same instance survives
    // recomposition, and every panel below works on this one object.
    val model: AuthFlowViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // Screens 420dp wide or narrower count as compact; only the OTP-based panels and the avatar
    // picker receive this flag.
    val compact = config.screenWidthDp <= 420
    val density = LocalDensity.current
    val errorShakePx = with(density) { 22.dp.roundToPx() }  // horizontal slide for forward/backward steps
    // Bumped every time [AuthFlowViewModel.error] changes to a non-null value; handed to every panel.
    var errorNonce by remember { mutableIntStateOf(0) }
    // The effect is keyed on the error value, so it reruns only when that value changes. Setting
    // the same message twice in a row without passing through null leaves the nonce unchanged, and
    // the fields do not shake again.
    LaunchedEffect(model.error) { if (model.error != null) errorNonce++ }
    // Image picker — runs `GetContent`, turns the picked image into a data URL and writes it onto
    // the model. A non-blank data URL resets the avatar preset to none (-1).
    var galleryPreview by remember { mutableStateOf<Uri?>(null) }
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            // The preview URI is stored even when conversion fails, but the profile panel only
            // shows it while `avatarData` is non-blank, so a failed image never appears as
            // selected.
            galleryPreview = uri
            // A null result from a failed load is stored as an empty string, so `avatarData` is
            // never null. In that case the earlier preset choice is left as it was.
            val dataUrl = galleryDataUrl(context, uri)
            model.avatarData = dataUrl ?: ""
            if (model.avatarData.isNotBlank()) model.avatarPreset = -1
        }
    }

    // The progress indicator only renders during the registration steps.
    val heading = headingFor(model)
    // The values 2, 3 and 4 are the progress positions passed to `AuthProgress`; 0 is not drawn
    // and hides the indicator for every non-registration step.
    val regProgress = when (model.step) {
        AuthStep.RegCode -> 2
        AuthStep.RegAccount -> 3
        AuthStep.RegProfile -> 4
        else -> 0
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuthBackdrop()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top gap scales with the screen height.
            Spacer(Modifier.height((LocalConfiguration.current.screenHeightDp * 0.09f).coerceIn(8f, 84f).dp))

            // Content is capped at 396dp wide and centred, so on tablets the panel does not
            // stretch across the screen.
            Column(
                modifier = Modifier.widthIn(max = 396.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Brand logo, shown on every step.
                FpBrandLogo(size = 56)
                Spacer(Modifier.height(14.dp))

                // Animated heading — cross-fades whenever the heading changes.
                AnimatedContent(
                    targetState = heading,
                    transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(160)) },
                    label = "heading",
                ) { target ->
                    AuthHeading(target.title, target.subtitle)
                }

                Spacer(Modifier.height(24.dp))

                // Registration progress — only visible once the user is in the registration flow.
                AnimatedVisibility(visible = regProgress > 0, enter = fadeIn(), exit = fadeOut()) {
                    // The spacer sits inside the animated block, so the 20dp gap appears and
                    // disappears with the indicator rather than staying behind as empty space.
                    Column(horizontalAlignment = Alignment.Start) {
                        AuthProgress(progress = regProgress)
                        Spacer(Modifier.height(20.dp))
                    }
                }

                // The panel swap. The slide direction follows the rank order of the two steps.
                AnimatedContent(
                    targetState = model.step,
                    transitionSpec = {
                        val from = rankOf(initialState)
                        val to = rankOf(targetState)
                        // `to < from` steps back: the new content enters from the right and the
                        // old one leaves to the left.
                        val slideDirection = if (to < from) -errorShakePx else errorShakePx
                        (slideInHorizontally(
                            initialOffsetX = { -slideDirection },
                            animationSpec = tween(320, easing = Afx.ease),
                        ) + fadeIn(animationSpec = tween(320))) togetherWith
                            (slideOutHorizontally(
                                targetOffsetX = { slideDirection },
                                animationSpec = tween(320, easing = Afx.ease),
                            ) + fadeOut(animationSpec = tween(320))) using
                            SizeTransform(clip = false) { _, _ -> tween(320, easing = Afx.ease) }
                    },
                    label = "panel",
                ) { step ->
                    when (step) {
                        // Only the start panel receives `onSuccess` besides the profile panel; the
                        // reset and other registration panels only move the model between steps.
                        AuthStep.Start -> StartPanel(model = model, errorNonce = errorNonce, compact = compact, onSuccess = onSuccess)
                        AuthStep.PhoneEntry -> PhoneEntryPanel(model = model, errorNonce = errorNonce)
                        AuthStep.ResetCode -> ResetCodePanel(model = model, errorNonce = errorNonce, compact = compact)
                        AuthStep.ResetPass -> ResetPassPanel(vm = model, errorNonce = errorNonce)
                        AuthStep.RegCode -> RegCodePanel(model = model, errorNonce = errorNonce, compact = compact)
                        AuthStep.RegAccount -> RegAccountPanel(vm = model, errorNonce = errorNonce)
                        AuthStep.RegProfile -> {
                            // `idx` must be a valid index into `AvatarArt.PRESET_RES`. The lambda
                            // turns a preset into a data URL only when `finishProfile` calls it,
                            // and is not called when a preset is tapped.
                            val onPickPreset = { idx: Int -> AvatarArt.dataUrl(context, AvatarArt.PRESET_RES[idx]) }
                            RegProfilePanel(
                                vm = model,
                                compact = compact,
                                galleryPreview = galleryPreview,
                                onPickImage = { pickImage.launch("image/*") },
                                onSuccess = onSuccess,
                                onPickPreset = onPickPreset,
                            )
                        }
                    }
                }

                // Error line — fades in/out below the panel when [AuthFlowViewModel.error] is set.
                AnimatedVisibility(
                    visible = model.error != null,
                    enter = fadeIn(animationSpec = tween(200)),
                    exit = fadeOut(animationSpec = tween(200)),
                ) {
                    // The `?: ""` is needed because the content is still composed during the
                    // fade-out, when `model.error` has already become null.
                    Text(
                        text = model.error ?: "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp),
                        color = Afx.dangerText,
                        fontSize = 13.sp,
                        lineHeight = 25.sp,
                        fontFamily = fpFontFamily,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * ورود: یک ورودی هویت، slot محرمانه (رمز عبور یا کد یک‌بارمصرف) و CTA یکسان.
 */
@Composable
private fun StartPanel(model: AuthFlowViewModel, errorNonce: Int, compact: Boolean, onSuccess: () -> Unit) {
    // Held inside the panel, so the reveal state starts hidden again whenever the start panel is
    // composed afresh after the step changes.
    var revealPassword by remember { mutableStateOf(false) }

    // The field order is identity, then the optional secret slot, then one button whose label and
    // action depend on `model.face`.
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // ۱) ورودی هویت
        AfxField(
            value = model.identifier,
            onValue = model::onIdentifier,
            placeholder = "شماره موبایل یا نام کاربری",
            isError = model.error != null && model.face == SecretFace.None,
            errorNonce = errorNonce,
        )

        // ۲) slot محرمانه
        AnimatedVisibility(
            visible = model.face != SecretFace.None,
            enter = expandVertically(tween(320, easing = Afx.ease)) + fadeIn(tween(320)),
            exit = shrinkVertically(tween(320, easing = Afx.ease)) + fadeOut(tween(200)),
        ) {
            // The links sit inside the same animated block as the secret input, so they appear
            // only after an identifier has produced a non-None face.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Swapping between code and password uses a short fade with a slight scale, so the
                // slot changes in place without the panel sliding.
                AnimatedContent(
                    targetState = model.face,
                    transitionSpec = {
                        (fadeIn(tween(200)) + scaleIn(tween(200, easing = Afx.ease), initialScale = 0.98f))
                            .togetherWith(fadeOut(tween(200)) + scaleOut(tween(200), targetScale = 0.98f))
                    },
                    label = "secret",
                ) { face ->
                    when (face) {
                        // The `else` branch covers `Password`, and it also covers `None` while the
                        // slot is still animating out.
                        SecretFace.Code -> Column(
                            verticalArrangement = Arrangement.spacedBy(11.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Any non-null model.error marks the field as failed; nonce drives the shake.
                            AfxOtp(
                                value = model.otpCode,
                                onValue = { v -> model.otpCode = v },
                                isError = model.error != null,
                                errorNonce = errorNonce,
                                compact = compact,
                                onComplete = { model.submitStart(onSuccess) },
                            )
                            // The row uses `SpaceBetween`, so the resend control stays at the far
                            // end even when the masked-phone text is empty.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // An empty string is shown instead of leaving the text out, so the
                                // row layout stays the same whether or not a masked phone is
                                // known.
                                Text(
                                    if (model.maskedPhone.isNotBlank()) "پیامک شد به " + faPhone(model.maskedPhone) else "",
                                    color = Afx.faint, fontSize = 12.5.sp, fontFamily = fpFontFamily,
                                )
                                // `resendIn` is passed straight through; `AfxResend` decides from
                                // it when resending is allowed.
                                AfxResend(model.resendIn, onResend = { model.resend() })
                            }
                        }
                        else -> AfxField(
                            value = model.password,
                            onValue = { v -> model.password = v },
                            placeholder = "رمز عبور",
                            isError = model.error != null,
                            errorNonce = errorNonce,
                            password = true,
                            passwordVisible = revealPassword,
                            trailing = {
                                AfxEye(revealPassword,
                                    onToggle = { revealPassword = !revealPassword })
                            },
                        )
                    }
                }

                // پیوندهای حالت ورود / بازگشت (کنار هم)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In code mode the only link goes back to password entry. Otherwise the
                    // OTP-login and forgot-password links are each shown only when the model
                    // enables them.
                    if (model.face == SecretFace.Code) {
                        AfxLink("ورود با رمز عبور", active = true, onClick = { model.backToPassword() })
                    } else {
                        if (model.otpLoginEnabled) {
                            AfxLink("ورود با کد تایید", onClick = { model.tapOtpLogin() })
                        }
                        // The separator dot is drawn only when both links are present, so a single
                        // link never has a stray dot beside it.
                        if (model.otpLoginEnabled && model.resetEnabled) AfxLinkDot()
                        if (model.resetEnabled) {
                            AfxLink("فراموشی رمز عبور", onClick = { model.tapForgot() })
                        }
                    }
                }
            }
        }

        // ۳) CTA یکسان
        val cta = when {
            // The branches are checked in order. Example: face `Code` with `otpCtx` equal to "2fa"
            // gets the verify-and-sign-in label, any other `Code` or `Password` face gets the
            // sign-in label, and `None` gets the continue label.
            model.face == SecretFace.None -> "ادامه"
            model.face == SecretFace.Code && model.otpCtx == "2fa" -> "تایید و ورود"
            else -> "ورود"
        }
        // The button always calls `submitStart`, whatever the face; the model decides from the
        // current face what to submit.
        AfxCta(
            label = cta,
            loading = model.loading,
            onClick = { model.submitStart(onSuccess) },
        )
    }
}

// ── Phone entry panel ───────────────────────────────────────────────────────
@Composable private fun PhoneEntryPanel(model: AuthFlowViewModel, errorNonce: Int) {
    // The hint shows the registered masked number when the model has one, and a generic prompt to
    // enter the account's number otherwise.
    Column(verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.Start) {
        AfxHint(if (model.maskedPhone.isNotBlank()) "شماره ثبت‌شده: ${faPhone(model.maskedPhone)}" else "شماره موبایل ثبت‌شده روی حسابت را وارد کن.")
        // The number is typed with the phone keyboard and is not forced left-to-right, unlike the
        // username field.
        AfxField(model.entryPhone, { model.entryPhone = it }, "شماره موبایل", isError = model.error != null, errorNonce = errorNonce, keyboardType = KeyboardType.Phone, ltr = false)
        // `submitPhoneEntry` serves both contexts that `headingFor` tells apart through
        // `phoneEntryCtx`, OTP sign-in and reset; this panel does not check which one is active.
        AfxCta("ارسال کد", loading = model.loading, onClick = { model.submitPhoneEntry() })
        // Leaving through this link goes back to the start step, which `rankOf` ranks lower, so
        // the panel slides out as a backward move.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AfxLink("بازگشت به ورود", true, onClick = { model.backToStart() }) }
    }
}

// Reset-code panel: OTP entry, the resend control, the submit button and a link back to sign-in.

@Composable
private fun ResetCodePanel(model: AuthFlowViewModel, errorNonce: Int, compact: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // The number shown is `resetPhoneMasked`, which is separate from the `maskedPhone` used on
        // the start and phone-entry panels.
        AfxHint("کد تایید برای ${faPhone(model.resetPhoneMasked)} پیامک شد.")
        // Filling all 6 digits calls submitResetCode, the same handler as the button below,
        // so a full code submits without a tap. Any non-null model.error shows the field as
        // errored.
        AfxOtp(
            value = model.otpCode,
            onValue = { model.otpCode = it },
            isError = model.error != null,
            errorNonce = errorNonce,
            compact = compact,
            onComplete = model::submitResetCode,
        )
        // The resend control is placed at the end of the row, not centred as in the registration
        // code panel.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            AfxResend(seconds = model.resendIn, onResend = model::resend)
        }
        // Method references are used here instead of lambdas; both submit paths call the same
        // `submitResetCode`.
        AfxCta(
            label = "تایید کد",
            onClick = model::submitResetCode,
            loading = model.loading,
        )
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The `true` argument marks the link as active, styled like the code-mode link on the
            // start panel.
            AfxLink("بازگشت به ورود", true, onClick = model::backToStart)
        }
    }
}

// Reset-password panel: the new-password and confirmation fields, the strength and match
// indicators, and the submit button. Both fields share one reveal toggle.
@Composable
private fun ResetPassPanel(vm: AuthFlowViewModel, errorNonce: Int) {
    // One flag controls the visibility of both password fields, but only the first field has the
    // eye toggle.
    var sh1 by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first field turns red on an error, and it takes focus when the panel opens,
            // so typing can start at once.
            AfxField(vm.newPass, { vm.newPass = it }, "رمز عبور جدید", isError = vm.error != null,
                errorNonce = errorNonce, password = true, passwordVisible = sh1, autoFocus = true,
                trailing = { AfxEye(sh1) { sh1 = !sh1 } })
            // The strength meter is computed again from `newPass` on every recomposition, so it
            // follows each keystroke.
            AfxStrength(vm.newPass)
        }
        // The confirmation field's trailing slot shows the match indicator instead of an eye, and
        // it has no error state of its own.
        AfxField(vm.newPass2, { vm.newPass2 = it }, "تکرار رمز جدید", errorNonce = errorNonce,
            password = true, passwordVisible = sh1, trailing = { AfxMatch(vm.newPass, vm.newPass2) })
        // This panel makes no local check that the two passwords match or are strong enough; it
        // always calls `submitResetPass`.
        AfxCta("ذخیره رمز جدید", loading = vm.loading, onClick = { vm.submitResetPass() })
    }
}

/**
 * Registration code panel: shows the phone being registered as a chip, the OTP field, the resend
 * control and the verify button.
 */
@Composable
private fun RegCodePanel(model: AuthFlowViewModel, errorNonce: Int, compact: Boolean) {
    // Children align to the start so the hint and OTP field line up with the edge, while the chip
    // and resend are centred in their own boxes.
    Column(verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Tapping the chip calls `backToStart`, which lets the user leave and change the
            // number being registered.
            AfxPhoneChip(model.regPhone) { model.backToStart() }
        }
        // The hint text assumes a six-digit code; the length itself is enforced by `AfxOtp`, not
        // by this panel.
        AfxHint("کد ۶ رقمی پیامک‌شده را وارد کن.")
        // `onComplete` submits as soon as the code is full, with the same call as the button
        // below.
        AfxOtp(
            value = model.otpCode,
            onValue = { model.otpCode = it },
            isError = model.error != null,
            errorNonce = errorNonce,
            compact = compact,
            onComplete = { model.submitRegCode() }
        )
        // The resend control is centred here, unlike the end-aligned one on the reset-code panel.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            AfxResend(seconds = model.resendIn, onResend = { model.resend() })
        }
        // This button and the OTP field's onComplete both call submitRegCode, so either path submits
        // the code.
        AfxCta(label = "تایید شماره", loading = model.loading) { model.submitRegCode() }
    }
}

// Registration account panel: username, password and confirmation fields,
// their notes and the continue button.
@Composable
private fun RegAccountPanel(vm: AuthFlowViewModel, errorNonce: Int) {
  // Shared by both password fields, as on the reset panel; only the first field shows the eye
  // toggle.
  var show by remember { mutableStateOf(false) }
  // The outer column spaces the three groups by 13dp, and each inner column keeps its field and
  // note or meter 6dp apart.
  Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
    // The username field and its note are grouped so the note sits close under the field.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The username verdict icon sits in the field's trailing slot.
      AfxField(vm.username, { vm.onUsername(it) },
        "نام کاربری (انگلیسی)",
        isError = vm.unameState == UnameState.Taken,
        errorNonce = errorNonce, ltr = true,
        trailing = { AfxUsernameState(vm.unameState.toVerdict()) })
      // `Invalid` shows a note but does not set `isError`, which only `Taken` does. `Checking` and
      // any other state show no note.
      when (vm.unameState) {
        // Notes with `ok = true` read as confirmation, and the other two read as problems.
        UnameState.Free -> AfxNote("این نام کاربری آزاد است.", ok = true)
        UnameState.Taken -> AfxNote("این نام کاربری قبلاً ثبت شده است.", ok = false)
        UnameState.Invalid -> AfxNote("حداقل ۳ کاراکتر انگلیسی، عدد، نقطه یا آندرلاین.", ok = false)
        else -> Unit
      }
    }
    // The strength meter follows `regPass` on every keystroke, as on the reset panel.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The placeholder mentions an eight-character minimum, but nothing in this panel enforces it
      // before submitting.
      AfxField(vm.regPass, { vm.regPass = it }, "رمز عبور (حداقل ۸ کاراکتر)",
        errorNonce = errorNonce, password = true, passwordVisible = show,
        trailing = { AfxEye(show, onToggle = { show = !show }) })
      AfxStrength(vm.regPass)
    }
    // The confirmation field shows a match indicator against `regPass` instead of an eye.
    AfxField(vm.regPass2, { vm.regPass2 = it }, "تکرار رمز عبور",
      errorNonce = errorNonce, password = true, passwordVisible = show,
      trailing = { AfxMatch(vm.regPass, vm.regPass2) })
    // `submitRegAccount` is called whatever the username state, so any blocking on a taken or
    // invalid name has to happen in the model.
    AfxCta("ادامه", loading = vm.loading) { vm.submitRegAccount() }
  }
}

/**
 * Final registration panel: nickname, avatar choice from presets or the gallery, a finish button
 * and a skip link.
 */
@Composable
private fun RegProfilePanel(
    vm: AuthFlowViewModel,
    compact: Boolean,
    galleryPreview: Uri?,
    onPickImage: () -> Unit,
    onSuccess: () -> Unit,
    onPickPreset: (Int) -> String,
) {
    // The column holds the nickname, then a centred heading, then the avatar picker, then the
    // finish button and skip link.
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // The nickname field has no error state or nonce, so it never shakes or turns red.
        AfxField(
            vm.nickname,
            { vm.nickname = it },
            "نام مستعار (به هر زبانی)",
            ltr = false,
        )

        // A plain centred label heads the avatar choice; it is not a field and has no state.
        Text(
            "پروفایلت را انتخاب کن",
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = Afx.dim,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fpFontFamily,
            textAlign = TextAlign.Center,
        )

        // The picked image is only shown while the model still holds its data.
        AfxAvatarPicker(
            vm.avatarPreset,
            if (vm.avatarData.isNotBlank()) galleryPreview else null,
            { i ->
                vm.avatarPreset = i
                // Clearing `avatarData` when a preset is chosen also hides the gallery preview,
                // because the preview is gated on `avatarData` being non-blank. The opposite
                // direction is handled by the picker callback, which resets the preset to -1.
                vm.avatarData = ""
            },
            onPickImage,
            compact,
        )

        AfxCta("ورود به فیلم\u200cپارتی", vm.loading) {
            // Both callbacks go to the model, which decides whether to turn the preset into a data
            // URL and when to call `onSuccess`.
            vm.finishProfile(onPickPreset, onSuccess)
        }

        // The skip link is centred below the finish button.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Skipping is disabled while a request is loading, so onSuccess cannot run alongside
            // finishProfile.
            AfxLink("فعلا\u064b رد می\u200cشوم", enabled = !vm.loading, onClick = onSuccess)
        }
    }
}

// Position of a step within its flow; Start is 0.
private fun rankOf(step: AuthStep): Int =
    when (step) {
        // Steps are ranked only by position within their flow, so the animation compares depth and
        // not which flow a step belongs to.
        AuthStep.Start -> 0

        // Example: RegCode (1) back to Start (0) is `to < from`, so it slides as a backward move.
        // PhoneEntry (1) to RegCode (1) is not, so equal ranks slide as forward.
        AuthStep.RegCode, AuthStep.PhoneEntry -> 1

        // RegAccount and ResetCode share rank 2 because each is the second step after Start in its
        // own flow.
        AuthStep.RegAccount, AuthStep.ResetCode -> 2

        // The `when` has no `else` branch, so adding a new `AuthStep` requires a rank here before
        // the code compiles.
        AuthStep.RegProfile, AuthStep.ResetPass -> 3
    }

/**
 * Maps the model's username state to the trailing icon's verdict.
 */
private fun UnameState.toVerdict(): UsernameVerdict =
    when (this) {
        // Free, Taken and Checking map one-to-one to their verdicts.
        UnameState.Free -> UsernameVerdict.Free

        // Taken is also the only state that sets `isError` on the username field.
        UnameState.Taken -> UsernameVerdict.Taken

        // Checking gets its own verdict, so the icon can show that a check is in progress.
        UnameState.Checking -> UsernameVerdict.Checking

        else -> UsernameVerdict.Idle
    }

/** A step's title and the line under it, as the animated heading shows them. */
private data class Heading(val title: String, val subtitle: String)

/**
 * Branch order matters: `face` None and Password are tested before `otpCtx`, so the 2fa heading
 * applies only to the code face, and any other code-face start falls through to the OTP-login
 * heading. Because `Heading` is a data class, the heading cross-fades only when the title or
 * subtitle text actually changes.
 */
private fun headingFor(vm: AuthFlowViewModel): Heading = when {
    /**
     * No secret face yet means the user has only entered an identifier.
     */
    vm.step == AuthStep.Start && vm.face == SecretFace.None ->
        Heading("ورود یا ثبت‌نام", "شماره موبایل یا نام کاربری‌ات را وارد کن.")
    /**
     * The password face means the identifier matched an account that signs in with a password.
     */
    vm.step == AuthStep.Start && vm.face == SecretFace.Password ->
        Heading("خوش برگشتی!", "رمز عبورت را وارد کن.")
    /**
     * `otpCtx` is compared with a plain string literal, the same one the start panel uses for its
     * CTA label.
     */
    vm.step == AuthStep.Start && vm.otpCtx == "2fa" ->
        Heading("تایید دومرحله‌ای", "برای امنیت حسابت، کد پیامک‌شده را وارد کن.")
    /**
     * This fallback catches the code face in any context other than 2fa.
     */
    vm.step == AuthStep.Start ->
        Heading("ورود با کد تایید", "کد پیامک‌شده را وارد کن.")
    /**
     * `phoneEntryCtx` equal to "reset" picks the recovery heading. Any other value is treated as
     * OTP sign-in.
     */
    vm.step == AuthStep.PhoneEntry && vm.phoneEntryCtx == "reset" ->
        Heading("بازیابی رمز عبور", "شماره موبایل حسابت را وارد کن.")
    /**
     * This is the OTP sign-in heading on the phone-entry step.
     */
    vm.step == AuthStep.PhoneEntry ->
        Heading("ورود با کد تایید", "شماره موبایل حسابت را وارد کن.")
    /**
     * The reset flow uses one title across its code step.
     */
    vm.step == AuthStep.ResetCode -> Heading("بازیابی رمز عبور", "کد پیامک‌شده را وارد کن.")
    /**
     * The new-password step has its own title.
     */
    vm.step == AuthStep.ResetPass -> Heading("رمز عبور جدید", "یک رمز که راحت یادت بماند انتخاب کن.")
    /**
     * The registration code step has its own heading.
     */
    vm.step == AuthStep.RegCode -> Heading("تایید شماره موبایل", "به فیلم‌پارتی خوش اومدی!")
    /**
     * The account step asks for a username and password.
     */
    vm.step == AuthStep.RegAccount -> Heading("ساخت حساب", "نام کاربری و رمز عبورت را انتخاب کن.")
    else -> Heading("تقریباً تمومه!", "نام مستعار و تصویر پروفایلت را انتخاب کن.")
}

// Center-crops the picked image to a square, scales it to 512x512 and returns it as a PNG data URL.
private fun galleryDataUrl(ctx: Context, uri: Uri): String? {
    // A null bitmap ends the conversion with null, which the picker callback turns into an empty
    // `avatarData`.
    val raw = loadSampledBitmap(ctx, uri, 1600) ?: return null
    // Worked example: a 1200x800 image gives a side of 800, a left offset of (1200-800)/2 = 200
    // and a top offset of 0, so the middle 800x800 square is kept.
    val side = minOf(raw.width, raw.height)
    // The crop offsets are halved differences, so for odd differences the extra pixel falls on the
    // right or bottom edge.
    val cropped = Bitmap.createBitmap(raw, (raw.width - side) / 2, (raw.height - side) / 2, side, side)
    // Every result is exactly 512x512 whatever the source size, so smaller sources are scaled up.
    // Filtering is on to smooth the resampling.
    val scaled = Bitmap.createScaledBitmap(cropped, 512, 512, true)
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect on the output.
    scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
    // `NO_WRAP` keeps the Base64 text on one line, since line breaks inside a data URL would break
    // it.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setUriState(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}
