/*
 * Renders the message composer as a text field bound to vm.draft that hands each edit to onDraft,
 * with placeholder text drawn while the draft is empty.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily

@Composable
internal fun DraftInput(vm: ChatViewModel) {
    // The change lambda is remembered per vm so recomposition reuses it; past five lines the field
    // scrolls.
    BasicTextField(
        value = vm.draft,
        onValueChange = remember(vm) { { text: String -> vm.onDraft(text) } },
        textStyle = TextStyle(color = FpTheme.text, fontSize = 14.5.sp, fontFamily = fpFontFamily, lineHeight = 26.sp),
        cursorBrush = SolidColor(Dm.rose),
        maxLines = 5,
        modifier = Modifier.fillMaxWidth(),
    )
    // Placeholder while the draft is empty.
    if (vm.draft.isEmpty()) {
        // Emitted after the field with no container here, so the caller's layout decides where it
        // sits.
        Text("پیامت را بنویس…", color = Dm.faint, fontSize = 14.5.sp, fontFamily = fpFontFamily)
    }
}
