package co.lorrenor.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.ui.AuthFlowViewModel

// Reset-code panel: OTP entry, the resend control, the submit button and a link back to sign-in.

@Composable
private fun ResetCodePanel(model: AuthFlowViewModel, length: Int, autoFocus: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        AfxHint("کد تایید برای ${faPhone(model.resetPhoneMasked)} پیامک شد.")
        // Filling all `length` digits calls submitResetCode, the same handler as the button below,
        // so a full code submits without a tap. Any non-null model.error shows the field as
        // errored.
        AfxOtp(
            value = model.otpCode,
            onChange = { model.otpCode = it },
            error = model.error != null,
            length = length,
            autoFocus = autoFocus,
            onComplete = model::submitResetCode,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The countdown comes from model.resendIn; this panel keeps no timer state of its own.
            AfxResend(remainingSeconds = model.resendIn, onResend = model::resend)
        }
        AfxCta(
            text = "تایید کد",
            onClick = model::submitResetCode,
            loading = model.loading,
        )
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            AfxLink("بازگشت به ورود", true, onClick = model::backToStart)
        }
    }
}
