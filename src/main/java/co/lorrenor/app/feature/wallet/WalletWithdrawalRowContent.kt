/*
 * Fills one row of a withdrawal list: the amount and creation time in a weighted column, then a
 * status label whose text and color come from the status string. It extends RowScope, so the
 * caller supplies the Row.
 */
package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import co.lorrenor.app.data.WithdrawalRow
import co.lorrenor.app.designsystem.FpColor

@Composable
internal fun RowScope.WalletWithdrawalRowContent(
    w: WithdrawalRow,
) {
    // Weight 1 fills the free width so the status label sits at the row's end.
    Column(modifier = Modifier.weight(1.0f)) {
        Text(
            text = toman(w.amount_toman),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = w.created_at,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Three known statuses map to fixed labels and colors; any other value, unknown ones included,
    // falls to the pending label in the muted variant color.
    val (label, color) =
        when (w.status) {
            "paid" -> "پرداخت شد" to FpColor.onlineGreen
            "approved" -> "تایید شد" to FpColor.brandBlue
            "rejected" -> "رد شد" to FpColor.brandRed
            else -> "در انتظار" to MaterialTheme.colorScheme.onSurfaceVariant
        }
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        color = color,
        fontWeight = FontWeight.SemiBold,
    )
}
