package co.lorrenor.app.feature.party

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.data.RoomStateResponse
import co.lorrenor.app.designsystem.FpTheme

/** Lock icon, tinted with the accent color when the room is private. */
private class PrivateRoomLockIcon(private val s: RoomStateResponse) {
    @Composable
    operator fun invoke() {
        // The icon is always drawn; only its tint tells private from public rooms.
        val tint = if (s.is_private) FpTheme.accentText else FpTheme.textMuted
        // A null content description makes accessibility services skip this icon.
        Icon(Icons.Filled.Lock, null, Modifier.size(15.dp), tint = tint)
    }
}
