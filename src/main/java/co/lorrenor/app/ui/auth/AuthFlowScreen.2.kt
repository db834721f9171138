package co.lorrenor.app.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.SecretFace

/**
 * ورود: یک ورودی هویت، slot محرمانه (رمز عبور یا کد یک‌بارمصرف) و CTA یکسان.
 */
@Composable
private fun StartPanel(model: AuthFlowViewModel, nonce: Int, compact: Boolean, onSuccess: () -> Unit) {
    // Held at panel level, not inside AnimatedContent, so the reveal toggle survives switching
    // between the Password and Code faces and back.
    var revealPassword by remember { mutableStateOf(false) }

    // The identifier field shows the error only while no secret slot is visible. Once a face is
    // shown, the error belongs to the secret input instead.
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // ۱) ورودی هویت
        AfxField(
            value = model.identifier,
            onValueChange = model::onIdentifier,
            placeholder = "شماره موبایل یا نام کاربری",
            error = model.error != null && model.face == SecretFace.None,
            nonce = nonce,
        )

        // ۲) slot محرمانه
        AnimatedVisibility(
            visible = model.face != SecretFace.None,
            enter = expandVertically(tween(320, easing = Afx.ease)) + fadeIn(tween(320)),
            exit = shrinkVertically(tween(320, easing = Afx.ease)) + fadeOut(tween(200)),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AnimatedContent(
                    targetState = model.face,
                    transitionSpec = {
                        (fadeIn(tween(200)) + scaleIn(tween(200, easing = Afx.ease), initialScale = 0.98f))
                            .togetherWith(fadeOut(tween(200)) + scaleOut(tween(200), targetScale = 0.98f))
                    },
                    label = "secret",
                ) { face ->
                    when (face) {
                        SecretFace.Password -> AfxField(
                            value = model.password,
                            onValueChange = model::onPassword,
                            placeholder = "رمز عبور",
                            secret = true,
                            show = revealPassword,
                            onToggleShow = { revealPassword = !revealPassword },
                            error = model.error != null,
                            nonce = nonce,
                        )
                        SecretFace.Code -> {
                            AfxLabel("کد", tiny = true)
                            RedeemCodeInput(
                                code = model.code,
                                onCodeChange = model::onCode,
                                compact = compact,
                                error = model.error != null,
                                nonce = nonce,
                            )
                        }
                        // Needed to keep the when exhaustive. It renders nothing while the slot is
                        // shrinking away after the face returns to None.
                        SecretFace.None -> Unit
                    }
                }

                // پیوندهای حالت ورود / بازگشت (کنار هم)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // On the Code face the only link is the one back to password. The OTP and
                    // reset links are offered only outside it.
                    if (model.face == SecretFace.Code) {
                        AfxLink("ورود با رمز عبور", primary = true, onClick = { model.backToPassword() })
                    } else {
                        if (model.otpLoginEnabled) {
                            AfxLink("ورود با کد تایید", onClick = { model.tapOtpLogin() })
                        }
                        // The dot separator appears only when both links beside it are shown, so
                        // it never sits alone at either end of the row.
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
            model.face == SecretFace.None -> "ادامه"
            // A code entered in the "2fa" context gets its own label. Any other Code or Password
            // face falls through to the plain login label.
            model.face == SecretFace.Code && model.otpCtx == "2fa" -> "تایید و ورود"
            else -> "ورود"
        }
        // The same button submits every face. submitStart decides what to do from the current face
        // and gets onSuccess.
        AfxCta(
            text = cta,
            loading = model.loading,
            onClick = { model.submitStart(onSuccess) },
        )
    }
}
