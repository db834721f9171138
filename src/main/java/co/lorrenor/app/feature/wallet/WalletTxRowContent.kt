/*
 * Fills one row of a wallet transaction list: a weighted column with the title and timestamp, then
 * a signed, colored amount at the row's end. It extends RowScope, so the caller supplies the Row.
 */
package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import co.lorrenor.app.data.WalletTx
import co.lorrenor.app.designsystem.FpColor

@Composable
internal fun RowScope.WalletTxRowContent(
    tx: WalletTx,
) {
    // Weight 1 lets this column take all width left after the amount, pushing the amount to the
    // end.
    Column(modifier = Modifier.weight(1.0f)) {
        Text(
            text = tx.description.ifBlank { tx.kind },
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = tx.created_at,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Only the exact string "credit" counts as credit; any other direction shows a Unicode minus
    // sign in red.
    val isCredit = tx.direction == "credit"
    val sign = if (isCredit) "+" else "\u2212"
    val color = if (isCredit) FpColor.onlineGreen else FpColor.brandRed
    Text(
        text = sign + toman(tx.amount_toman),
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        fontWeight = FontWeight.Bold,
    )
}
