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

// Reset-password panel: the new-password and confirmation fields, the strength and match
// indicators, and the submit button. Both fields share one reveal toggle.
@Composable
private fun ResetPassPanel(vm: AuthFlowViewModel, fieldFlags: Int) {
    // One reveal flag drives both fields; it survives recomposition but resets to hidden when the
    // panel leaves composition.
    var sh1 by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only this field shows the error state when vm.error is set.
            AfxField(vm.newPass, { vm.newPass = it }, "رمز عبور جدید", isError = vm.error != null,
                flags = fieldFlags, pwd = true, shown = sh1, autoFocus = true,
                icon = { AfxEye(sh1) { sh1 = !sh1 } })
            AfxStrength(vm.newPass)
        }
        AfxField(vm.newPass2, { vm.newPass2 = it }, "تکرار رمز جدید", flags = fieldFlags,
            pwd = true, shown = sh1, icon = { AfxMatch(vm.newPass, vm.newPass2) })
        AfxCta("ذخیره رمز جدید", loading = vm.loading, onClick = { vm.submitResetPass() })
    }
}
