package co.lorrenor.app.ui.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.SecretFace

/**
 * The caller holds revealPassword, so the reveal toggle outlives face switches inside
 * AnimatedContent.
 */
internal class StartPanelFace(
    private val vm: AuthFlowViewModel,
    private val nonce: Int,
    private val compact: Boolean,
    private val onSuccess: () -> Unit,
    private val revealPassword: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(face: SecretFace) {
        when (face) {
            SecretFace.Code -> Column(
                verticalArrangement = Arrangement.spacedBy(11.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Any non-null vm.error marks the field as failed; nonce drives the shake.
                AfxOtp(
                    code = vm.otpCode,
                    onChange = { v -> vm.otpCode = v },
                    error = vm.error != null,
                    shakeNonce = nonce,
                    compact = compact,
                    onComplete = { vm.submitStart(onSuccess) },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty Text still takes the first slot, so SpaceBetween keeps the resend
                    // control at the end when no phone is shown.
                    Text(
                        if (vm.maskedPhone.isNotBlank()) "پیامک شد به " + faPhone(vm.maskedPhone) else "",
                        color = Afx.faint, fontSize = 12.5.sp, fontFamily = fpFontFamily,
                    )
                    AfxResend(vm.resendIn, onResend = { vm.resend() })
                }
            }
            else -> AfxField(
                value = vm.password,
                onChange = { v -> vm.password = v },
                label = "رمز عبور",
                error = vm.error != null,
                shakeNonce = nonce,
                isPassword = true,
                reveal = revealPassword.value,
                spin = true,
                end = {
                    AfxEye(revealPassword.value,
                        onToggle = { revealPassword.value = !revealPassword.value })
                },
            )
        }
    }
}
