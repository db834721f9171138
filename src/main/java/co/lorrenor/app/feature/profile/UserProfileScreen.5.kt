package co.lorrenor.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.detail.ListLikeChip
import coil.compose.AsyncImage

/**
 * Card for one list: the poster mosaic, title and count open the list through onClick, while the
 * like chip below handles its own tap. The caller owns the chip's state and count.
 */
@Composable
private fun ListCard(
    title: String,
    count: Int,
    posters: List<String>,
    chipActive: Boolean,
    chipCount: Int,
    onClick: () -> Unit,
    onChipClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping first keeps the background, the border and the inner click ripple inside the 18dp
    // rounded corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x0FFFFFFF))
            .border(1.dp, FpTheme.hairlineFaint, RoundedCornerShape(18.dp)),
    ) {
        // Only this part is clickable, so a tap on the chip in the row below never also fires
        // onClick.
        Column(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(12.dp),
        ) {
            // Mosaic thumb: up to 4 posters stacked with shift.
            Box(modifier = Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) {
                // Drawn in reverse so the first poster sits on top.
                val rev = posters.take(4).reversed()
                rev.forEachIndexed { idx, url ->
                    val shift = (posters.take(4).size - 1 - idx) * 16
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = shift.dp)
                            .size(62.dp, 93.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(FpTheme.surface3),
                        contentScale = ContentScale.Crop,
                    )
                }
                // With no posters, a single blank tile stands in the mosaic's place.
                if (posters.isEmpty()) {
                    Box(modifier = Modifier.size(62.dp, 92.dp).clip(RoundedCornerShape(9.dp)).background(FpTheme.surface3))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = title,
                color = FpTheme.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "${faCount(count)} اثر",
                color = Color(0x7AFFFFFF),
                fontSize = 11.sp,
                fontFamily = fpFontFamily,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            ListLikeChip(active = chipActive, count = chipCount, onClick = onChipClick)
        }
    }
}
