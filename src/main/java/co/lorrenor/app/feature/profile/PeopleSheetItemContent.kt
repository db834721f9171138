package co.lorrenor.app.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.designsystem.FpFontFamily
import co.lorrenor.app.designsystem.FpTheme

/**
 * Draws one row of the people sheet; tapping it passes that row's username to onUser.
 */
class PeopleSheetItemContent(
  private val items: List<UserCardDto>,
  private val onUser: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // Change bits 0x6 cover scope. When the caller left them unset, ask the composer and record
    // 0x4 (changed) or 0x2 (same).
    if (changed and 0x6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
    }
    // The same applies to index in bits 0x30: 0x20 means changed, 0x10 means same.
    if (changed and 0x30 == 0) {
      dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
    }
    // Skips only when bits 0x2, 0x10 and 0x80 are set, 0x1 is clear, and the composer is skipping.
    // items is then not read.
    if (dirty and 0x93 == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -632812321,
          dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
        )
      }
      val dto = items[index]
      composer.startReplaceGroup(-847882316)
      val tapModifier = Modifier
        .fillMaxWidth()
        .clickable { onUser(dto.username) }
        .padding(horizontal = 18.dp, vertical = 9.dp)
      val row: @Composable () -> Unit = {
        Row(
          tapModifier,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          ProfileAvatar(
            avatarUrl = dto.avatar_url,
            size = 44.dp,
          )
          Spacer(Modifier.width(12.dp))
          Column(Modifier.weight(1f)) {
            Text(
              text = dto.username.uppercase(),
              color = FpTheme.text,
              fontSize = 13.5.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FpFontFamily,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
            // A blank display name drops the second line rather than drawing an empty Text.
            if (dto.display_name.isNotBlank()) {
              Text(
                text = dto.display_name,
                color = Color(0x8AFFFFFF),
                fontSize = 11.5.sp,
                fontFamily = FpFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
              )
            }
          }
        }
      }
      // A composable lambda is a (Composer, Int) -> Unit at runtime; run it in this composer.
      @Suppress("UNCHECKED_CAST")
      val rowCall = row as (Composer, Int) -> Unit
      rowCall(composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
