package co.lorrenor.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.UnameState

// Registration account panel: username, password and confirmation fields,
// their notes and the continue button.
@Composable
private fun RegAccountPanel(vm: AuthFlowViewModel, position: Int) {
  // One visibility flag drives both password fields, so the eye toggle on the first field also
  // reveals or hides the confirmation.
  var show by remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The username verdict icon sits in the field's trailing slot.
      AfxField(vm.username, { vm.onUsername(it) },
        "نام کاربری (انگلیسی)",
        invalid = vm.unameState == UnameState.Taken,
        position = position, ltr = true,
        trailing = { AfxUsernameState(toVerdict(vm.unameState)) })
      // Only Free, Taken and Invalid get a note; any other state shows nothing below the field.
      when (vm.unameState) {
        UnameState.Free -> AfxNote("این نام کاربری آزاد است.", ok = true)
        UnameState.Taken -> AfxNote("این نام کاربری قبلاً ثبت شده است.", ok = false)
        UnameState.Invalid -> AfxNote("حداقل ۳ کاراکتر انگلیسی، عدد، نقطه یا آندرلاین.", ok = false)
        else -> Unit
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      AfxField(vm.regPass, { vm.setRegPass(it) }, "رمز عبور (حداقل ۸ کاراکتر)",
        position = position, password = true, showPassword = show,
        trailing = { AfxEyeToggle(show) { show = !show } })
      AfxStrength(vm.regPass)
    }
    // The confirmation has no eye toggle of its own; its trailing slot shows whether it matches
    // the first password.
    AfxField(vm.regPass2, { vm.setRegPass2(it) }, "تکرار رمز عبور",
      position = position, password = true, showPassword = show,
      trailing = { AfxMatch(vm.regPass, vm.regPass2) })
    AfxCta("ادامه", loading = vm.loading) { vm.submitRegAccount() }
  }
}
