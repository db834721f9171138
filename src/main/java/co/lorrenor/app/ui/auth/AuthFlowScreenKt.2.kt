package co.lorrenor.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.ui.AuthFlowViewModel

@Composable
private fun RegCodePanel(model: AuthFlowViewModel, otpLength: Int, submitEnabled: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Tapping the phone chip calls backToStart to change the number.
            AfxPhoneChip(model.regPhone) { model.backToStart() }
        }
        AfxHint("کد ۶ رقمی پیامک‌شده را وارد کن.")
        // The field shows its error state whenever model.error is non-null, whatever set it.
        AfxOtp(
            value = model.otpCode,
            onValue = { model.otpCode = it },
            error = model.error != null,
            otpLength = otpLength,
            submitEnabled = submitEnabled,
            onSubmit = { model.submitRegCode() }
        )
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            AfxResend(remaining = model.resendIn, onResend = { model.resend() })
        }
        // This button and the OTP field's onSubmit both call submitRegCode, so either path submits
        // the code.
        AfxCta(label = "تایید شماره", loading = model.loading) { model.submitRegCode() }
    }
}
