package co.lorrenor.app.feature.party

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.RoomStateResponse
import co.lorrenor.app.data.WatchMember
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.feature.detail.Reveal

/**
 * Every member item below receives the same kickTarget state object, which stays owned by the
 * caller.
 */
private class JoinedSectionContent(
    private val joined: List<co.lorrenor.app.data.WatchMember>,
    private val s: RoomStateResponse,
    private val kickTarget: MutableState<co.lorrenor.app.data.WatchMember?>,
) {
    @Composable
    operator fun invoke() {
        SectionCard(top = null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("اعضای اتاق", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Shows joined count, then capacity, both through faDigits, e.g. 3 members in a
                // room of 8 gives "3 از 8". RoundedCornerShape(50) is 50 percent, which makes a
                // pill.
                Text(
                    "${joined.size.faDigits()} از ${s.capacity.faDigits()}",
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(FpColor.accentGlassFill)
                        .border(1.dp, FpColor.accentGlassBorder, RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = FpTheme.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Members stagger in one by one (revealIndex 2+).
            joined.forEachIndexed { i, m ->
                Reveal(index = 2 + i) {
                    MemberRevealItem(m, s, kickTarget)
                }
                // Spacers go only between items, so none trails the last one and an empty list
                // draws nothing under the header.
                if (i < joined.lastIndex) Spacer(Modifier.height(6.dp))
            }
        }
    }
}
