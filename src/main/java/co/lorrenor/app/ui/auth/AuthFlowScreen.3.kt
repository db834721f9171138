/*
 * Renders the first sign-in step as a composable that reads and writes fields on AuthFlowViewModel
 * directly. A local flag picks between a phone-number form, sent through submitPhoneEntry, and an
 * email-or-phone plus password form, sent through submitPassword. Both forms mark their fields as
 * errored whenever the model holds any error. They also show the button's loading state from the
 * model's loading flag.
 */
package co.lorrenor.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import co.lorrenor.app.ui.AuthFlowViewModel

// ── Start panel (phone / password) ──────────────────────────────────────────
@Composable private fun StartPanel(model: AuthFlowViewModel, imeAction: Int) {
    // Kept with remember only, so the chosen form survives recomposition but resets to the phone
    // form when the panel leaves composition.
    var usePassword by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.Start) {
        AfxHint("برای همکاری با اعضای خانواده، ما فقط شمارهٔ موبایلت را می‌خواهیم.")
        if (usePassword) {
            AfxField(model.emailOrPhone, { model.emailOrPhone = it }, "ایمیل یا شماره موبایل", error = model.error != null, imeAction = imeAction)
            // isPassword and isPasswordVisible are both derived from showPassword, as opposites,
            // so one write in the eye toggle switches masking and visibility together.
            AfxField(model.password, { model.password = it }, "گذرواژه", error = model.error != null, isPassword = !model.showPassword, isPasswordVisible = model.showPassword, imeAction = imeAction, onEyeToggle = { model.showPassword = !model.showPassword })
            AfxCta("ورود", loading = model.loading, onClick = { model.submitPassword() })
        } else {
            AfxField(model.entryPhone, { model.entryPhone = it }, "شماره موبایل", error = model.error != null, imeAction = imeAction, keyboardType = KeyboardType.Phone)
            AfxCta("ارسال کد", loading = model.loading, onClick = { model.submitPhoneEntry() })
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Flips the form in either direction, and its label follows the form currently shown.
            AfxLink(if (usePassword) "حساب ندارم؟ ثبت‌نام" else "ورود با ایمیل و گذرواژه", onClick = { usePassword = !usePassword })
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            AfxLink("ورود با ایمیل و گذرواژه", onClick = { usePassword = true })
        }
    }
}
