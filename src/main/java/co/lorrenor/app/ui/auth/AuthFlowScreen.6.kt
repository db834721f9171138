package co.lorrenor.app.ui.auth

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.AuthStep
import co.lorrenor.app.ui.UnameState

@Composable
private fun RegProfilePanel(
    vm: AuthFlowViewModel,
    enabled: Boolean,
    avatarUri: Uri?,
    onPickAvatar: () -> Unit,
    onSkip: () -> Unit,
    presetLabel: (Int) -> String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // The nickname field is laid out right-to-left.
        AfxField(
            vm.nickname,
            { vm.nickname = it },
            "نام مستعار (به هر زبانی)",
            ltr = false,
        )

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
            if (vm.avatarData.isNotBlank()) avatarUri else null,
            { i ->
                vm.avatarPreset = i
                // Choosing a preset blanks the picked image's data, which also hides its preview
                // above, so the preset replaces any picked image.
                vm.avatarData = ""
            },
            onPickAvatar,
            enabled,
        )

        AfxCta("ورود به فیلم\u200cپارتی", vm.loading) {
            vm.finishProfile(presetLabel, onSkip)
        }

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Skipping is disabled while a request is loading, so onSkip cannot run alongside
            // finishProfile.
            AfxLink("فعلا\u064b رد می\u200cشوم", enabled = !vm.loading, onClick = onSkip)
        }
    }
}

// Position of a step within its flow; Start is 0.
private fun rankOf(step: AuthStep): Int =
    when (step) {
        AuthStep.Start -> 0

        // The registration and reset flows reuse ranks 1 to 3, so two steps with equal rank can
        // belong to different flows.
        AuthStep.RegCode, AuthStep.PhoneEntry -> 1

        AuthStep.RegAccount, AuthStep.ResetCode -> 2

        AuthStep.RegProfile, AuthStep.ResetPass -> 3
    }

/**
 * Any state other than Free, Taken or Checking shows as Idle.
 */
private fun UnameState.toVerdict(): UsernameVerdict =
    when (this) {
        UnameState.Free -> UsernameVerdict.Free

        UnameState.Taken -> UsernameVerdict.Taken

        UnameState.Checking -> UsernameVerdict.Checking

        else -> UsernameVerdict.Idle
    }
