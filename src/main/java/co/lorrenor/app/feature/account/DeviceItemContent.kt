package co.lorrenor.app.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import co.lorrenor.app.data.DeviceItem
import co.lorrenor.app.ui.DevicesViewModel

class DeviceItemContent(
    private val items: List<DeviceItem>,
    private val vm: DevicesViewModel,
    private val confirmRevoke: MutableState<DeviceItem?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items. Otherwise this throws during composition.
        val item = items[index]
        // The card is disabled while busy. Tapping only stores this item for confirmation and does
        // not revoke it.
        DeviceCard(
            item,
            vm.busy,
            { confirmRevoke.value = item },
        )
    }
}
