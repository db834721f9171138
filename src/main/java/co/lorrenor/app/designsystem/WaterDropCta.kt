package co.lorrenor.app.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.glass.GlassStyles
import co.lorrenor.app.designsystem.glass.glassPressable
import co.lorrenor.app.designsystem.glass.liquidGlass
import co.lorrenor.app.designsystem.glass.localGlassMotion
import co.lorrenor.app.designsystem.glass.rememberGlassPress

/** A call to action as a clear blue drop of glass: a pill with [text] that presses like a button. */
@Composable
fun WaterDropCta(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val press = rememberGlassPress()
    // The press handling is keyed only on press, so the tap always calls the latest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    Box(
        modifier = modifier
            .glassPressable(press, GlassStyles.clearPill, { currentOnClick() }, animate = localGlassMotion.current)
            .height(36.dp)
            .liquidGlass(GlassStyles.clearPill, RoundedCornerShape(50), interaction = press)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, maxLines = 1)
    }
}
