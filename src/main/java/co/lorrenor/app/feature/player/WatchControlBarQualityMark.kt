package co.lorrenor.app.feature.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.designsystem.FpColor

@Composable
internal fun WatchControlBarQualityMark(
    option: QualityOption,
    qualityLabel: String?,
) {
    // Matched by label: a null qualityLabel marks nothing, and options sharing a label all get the
    // check.
    if (option.label == qualityLabel) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = FpColor.brandRed,
        )
    } else {
        // Same 15 dp size keeps unchecked rows aligned with the checked one.
        Spacer(Modifier.size(15.dp))
    }
}
