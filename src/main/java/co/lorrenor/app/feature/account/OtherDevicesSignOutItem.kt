package co.lorrenor.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.ui.DevicesViewModel

/** Sign out of other devices; opens the confirmation. */
@Composable
private fun OtherDevicesSignOutItem(vm: DevicesViewModel, confirmOthers: MutableState<Boolean>) {
    Spacer(Modifier.height(6.dp))
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(FpRadius.sm))
                .background(Color(0x14FF304F))
                .border(1.dp, Color(0x33FF304F), RoundedCornerShape(FpRadius.sm))
                .clickable(enabled = !vm.busy) { confirmOthers.value = true }
                .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            "خروج از همهٔ دستگاه‌های دیگر",
            color = FpColor.brandRed,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
