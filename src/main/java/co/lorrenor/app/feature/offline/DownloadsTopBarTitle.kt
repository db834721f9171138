package co.lorrenor.app.feature.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.designsystem.FpRoundButton

internal class DownloadsTopBarTitle(
	@JvmField private val onLibrary: (() -> Unit)?,
	@JvmField private val items: List<OfflineItem>,
	@JvmField private val onSettings: () -> Unit,
) {
	/**
	 * The shortcut also stays hidden when onLibrary is null, and never appears for an empty items
	 * list. Gradient fills use 0x33 alpha (about 20% opacity), the border 0x66 (about 40%).
	 */
	@Composable
	operator fun invoke(p1: RowScope) {
		// Library shortcut, shown only once at least one download has finished
		if (onLibrary != null && items.any { it.done }) Row(
			Modifier.clip(RoundedCornerShape(50)).background(Brush.linearGradient(listOf(Color(0x33FF6296), Color(0x33EC3A86))))
				.border(1.dp, Color(0x66FF6296), RoundedCornerShape(50)).clickable(onClick = onLibrary).padding(start = 10.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			// The icon has no contentDescription, so the text label beside it carries the meaning.
			Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
			Spacer(Modifier.width(4.dp))
			Text("تماشا", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
		}
		// The settings button is always shown, whether or not the library shortcut appears.
		FpRoundButton("تنظیمات دانلود", onSettings) {
			Icon(Icons.Filled.Settings, contentDescription = null, tint = Color.White)
		}
	}
}
