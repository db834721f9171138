package co.lorrenor.app.feature.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.atName

// ── قطعات کوچک ────────────────────────────────────────────────────────────

/** نوار آمار: سه خانهٔ کشیده با جداکنندهٔ بین‌شان. */
@Composable
private fun StatsRow(stats: DomainProfileStats, radius: Dp) {
    val shape = RoundedCornerShape(radius)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0x0AFFFFFF), Color(0x05FFFFFF)),
                )
            )
            .border(1.dp, FpLine, shape)
            .padding(vertical = 19.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ترتیب RTL: «پیام‌های سینمایی» راست‌ترین.
        var firstCell = true
        // Counts pass through persianDigits, which maps only ASCII 0–9, so 120 becomes "۱۲۰" and a
        // minus sign is left as it is.
        GuideItem(0xFFE8D3A8, "پیام‌های سینمایی", stats.postsCount.persianDigits(), weight = 1f, first = firstCell)
        firstCell = false
        GuideDivider()
        GuideItem(0xFFC9C2E6, "دوستان اعضا", stats.friendsCount.persianDigits(), weight = 1f, first = firstCell)
        firstCell = false
        GuideDivider()
        GuideItem(0xFFA9C2E8, "دوستان مشترک", stats.mutualFriends.persianDigits(), weight = 1f, first = firstCell)
    }
}

@Composable
private fun GuideItem(
    argb: Long,
    label: String,
    value: String,
    weight: Float,
    first: Boolean,
) {
    Column(
        modifier = Modifier.weight(weight),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value,
            color = Color(argb),
            fontFamily = fpFontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 21.sp,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = label,
            color = Color(0xFF8A93B5),
            fontFamily = fpFontFamily,
            fontSize = 9.5.sp,
        )
    }
}

@Composable
private fun GuideDivider() {
    // The fixed 34dp height keeps the divider from stretching with the row, and the row's vertical
    // centring lines it up with the cells.
    Canvas(modifier = Modifier.width(1.dp).height(34.dp)) {
        drawRect(Color(0xFF283252), alpha = 0.5f)
    }
}

/** کارت راهنما: پاسخ به دوستی از بخش «پیام‌ها». */
@Composable
private fun ControlCallout() {
    val shape = RoundedCornerShape(15.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(PartyViolet.copy(alpha = 0.16f))
            .border(1.dp, PartyViolet.copy(alpha = 0.5f), shape)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(38.dp)
                .clip(com.kyant.capsule.ContinuousRoundedRectangle(12.dp))
                .background(FpLineSoft),
        ) {
            // The 38dp box minus 11dp padding on each side leaves a 16dp icon.
            Icon(
                Icons.Outlined.ChatBubbleOutline,
                contentDescription = null,
                tint = TextHi, modifier = Modifier.matchParentSize().padding(11.dp),
            )
        }
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "برای پاسخ به دوستی،",
                color = TextHi, fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 11.sp,
            )
            Text(
                "به بخش «پیام‌ها» بروید.",
                color = Color(0xFFC9C2E6), fontFamily = fpFontFamily, fontSize = 11.sp, lineHeight = 19.sp,
            )
        }
    }
}

/**
 * دکمهٔ اصلی با طیف دستِ این صفحه: راست بنفش، چپ صورتی.
 */
@Composable
private fun PrimaryAction(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = com.kyant.capsule.ContinuousRoundedRectangle(15.dp)
    val alive = enabled
    // Clip comes before background and border so both follow the rounded shape. Clickable comes
    // before padding so taps on the padded area also count.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                if (alive) Brush.horizontalGradient(
                    listOf(PartyFuchsia.copy(alpha = 0.9f), PartyViolet.copy(alpha = 0.95f)),
                ) else Brush.horizontalGradient(
                    listOf(Color(0xFF232B45), Color(0xFF232B45)),
                ),
            )
            .border(1.dp, if (alive) Color(0x33FFFFFF) else FpLine, shape)
            .clickable(enabled = alive, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (alive) Color.White else TextLo,
            fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 11.sp,
        )
    }
}

/**
 * دکمهٔ ثانویِ شیشه‌ای. در حالت مسدودسازی متن و مرز صورتی می‌شوند.
 */
@Composable
private fun GhostAction(
    text: String,
    modifier: Modifier = Modifier,
    block: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = com.kyant.capsule.ContinuousRoundedRectangle(15.dp)
    // Unlike PrimaryAction this is always clickable; block changes only the colours.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0x0FFFFFFF))
            .border(1.dp, if (block) PartyFuchsia.copy(alpha = 0.5f) else FpLine, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (block) Color(0xFFE7A0C9) else TextHi,
            fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 11.sp,
        )
    }
}

/**
 * حساب خصوصی: به‌جای لیست‌ها و نوار آمار، نشان قفل در مرکز
 * همراه با پیام درخواست دنبال‌کردن.
 */
@Composable
private fun PrivateNotice(firstName: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 34.dp, vertical = 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PadlockMark(88.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            "حساب خصوصی",
            color = FpTheme.text, fontFamily = fpFontFamily, fontWeight = FontWeight.Bold, fontSize = 16.sp,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = "برای دیدن لیست‌ها و فعالیت ${firstName.atName()}، درخواست دنبال‌کردن بفرستید.",
            color = Color(0x8AFFFFFF), fontFamily = fpFontFamily, fontSize = 12.5.sp,
            textAlign = TextAlign.Center, lineHeight = 26.sp,
        )
    }
}

/** نشان قفل: هاله، حلقهٔ کمانی، بدنهٔ گرد با شیب و سوراخ کلید. */
@Composable
private fun PadlockMark(size: Dp = 88.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // this.size is the canvas size in pixels, not the Dp parameter it shadows. Every shape
        // below scales from w and h, so a square canvas keeps the proportions.
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f

        // هاله
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x1FFFFFFF), Color(0x0AFFFFFF), Color.Transparent),
                center = Offset(cx, cy), radius = w * 0.5f,
            ),
            center = Offset(cx, cy), radius = w * 0.5f,
        )

        // At w = h = 88 the body is 40.5 × 33.4 with its top-left at (23.8, 40.5), and the stroke
        // is 4.84.
        val bodyW = w * 0.46f
        val bodyH = h * 0.38f
        val bodyX = (w - bodyW) / 2f
        val bodyY = h * 0.46f
        val stroke = w * 0.055f

        // حلقهٔ قفل — نیم‌دایرهٔ بالایی.
        val shW = bodyW * 0.62f
        val shH = bodyH * 0.66f
        val shX = (w - shW) / 2f
        val shY = h * 0.235f
        val ring = Stroke(width = stroke, cap = StrokeCap.Round)
        // This draws the upper half of an oval shW wide and shH tall, so its ends sit at y = shY +
        // shH/2. The legs start at that same height so they join the arc without a gap. At w = 88:
        // shW ≈ 25.1, shH ≈ 22.1, and the ends sit at y ≈ 31.7.
        drawArc(
            color = Color(0xCCE8F0FF), startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(shX, shY), size = Size(shW, shH), style = ring,
        )
        // دو پایهٔ حلقه تا درون بدنه.
        listOf(shX, shX + shW).forEach { x ->
            drawLine(
                color = Color(0xCCE8F0FF), start = Offset(x, shY + shH / 2f),
                end = Offset(x, bodyY + bodyH * 0.22f), strokeWidth = stroke, cap = StrokeCap.Round,
            )
        }

        // بدنهٔ قفل با شیب عمودی و لبهٔ روشن.
        val body = CornerRadius(w * 0.085f, w * 0.085f)
        // The legs are drawn first and run down to bodyY + 0.22·bodyH (≈ 47.8 at w = 88), past the
        // body top at 40.5, so this fill hides their lower ends. Drawing the body before the legs
        // would leave them visible across it.
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF2A3346), Color(0xFF151B27)),
                startY = bodyY, endY = bodyY + bodyH,
            ),
            topLeft = Offset(bodyX, bodyY), size = Size(bodyW, bodyH), cornerRadius = body,
        )
        // The outline reuses the fill's rect and corners. Its gradient has no startY or endY, so
        // it spans the whole canvas height rather than only the body.
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(Color(0x59FFFFFF), Color(0x1AFFFFFF)),
            ),
            topLeft = Offset(bodyX, bodyY), size = Size(bodyW, bodyH), cornerRadius = body,
            style = Stroke(width = w * 0.014f),
        )

        // سوراخ کلید: دایره و دنبالهٔ ذوزنقه‌ای زیرش.
        val r = bodyW * 0.135f
        val ky = bodyY + bodyH * 0.4f
        drawCircle(color = Color(0xE6FFC876), radius = r, center = Offset(cx, ky))
        val stem = Path().apply {
            moveTo(cx - r * 0.62f, ky + r * 0.55f)
            lineTo(cx + r * 0.62f, ky + r * 0.55f)
            // The stem runs from 0.55·r to 0.3·bodyH below the hole's centre. At w = 88 (r ≈ 5.5,
            // centre y ≈ 53.9) that is y ≈ 56.9 to 63.9, inside the body bottom at 73.9.
            lineTo(cx + r * 0.34f, ky + bodyH * 0.3f)
            lineTo(cx - r * 0.34f, ky + bodyH * 0.3f)
            close()
        }
        drawPath(stem, Color(0xE6FFC876))
    }
}

/** حالتِ خطا: پیام و دکمهٔ بازگشت. */
@Composable
private fun ErrorState(message: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(34.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message, color = FpTheme.textSoft, fontFamily = fpFontFamily,
            fontSize = 13.5.sp, textAlign = TextAlign.Center, lineHeight = 27.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The button is always enabled here, so the way back stays tappable whatever the message
        // says.
        PrimaryAction("بازگشت", true, onClick = { onClick() })
    }
}

// ── عددهای فارسی ──────────────────────────────────────────────────────────

private fun Int.persianDigits(): String = toString().map { ch ->
    if (ch in '0'..'9') ('۰' + (ch - '0')) else ch
}.joinToString("")
