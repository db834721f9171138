package co.lorrenor.app.feature.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.data.WpTitleItem
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.SessionViewModel

// Gift plan picked: close the gift sheet, then pass the plan key together
// with the profile's username.
private fun giftPlanChosen(
    model: UserProfileViewModel,
    onPlanChosen: (String, String) -> Unit,
    dto: ProfileDto,
    plan: String,
) {
    // Runs in this order: the sheet closes before the callback receives the plan and username.
    model.closeGift()
    onPlanChosen(plan, dto.username)
}

// Starts a watch-together room for the title; on success shows the returned
// note and passes the room code on.
private fun watchTogetherChosen(
    model: UserProfileViewModel,
    context: Context,
    brief: () -> Unit,
    onOpenHost: (String) -> Unit,
    item: WpTitleItem,
) {
    model.watchTogether(
        item,
        { code, label ->
            Toast.makeText(context, label, Toast.LENGTH_LONG).show()
            onOpenHost(code)
        },
        brief,
    )
}

// Profile page as a LazyColumn with a 40dp bottom content padding.
@Composable
private fun UserProfileBody(
    dto: ProfileDto,
    model: UserProfileViewModel,
    session: SessionViewModel,
    onBack: () -> Unit,
    onOpenList: (Int, String) -> Unit,
    onMessage: () -> Unit,
    onWatchTogether: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 40.dp),
    ) {
        // Passing the LazyListScope lets the item builder be a plain, non-composable function.
        userProfileBodyContent(dto, model, session, onMessage, onBack, onWatchTogether, onOpenList, this)
    }
}

private fun userProfileBodyContent(
    dto: ProfileDto,
    model: UserProfileViewModel,
    session: SessionViewModel,
    onMessage: () -> Unit,
    onBack: () -> Unit,
    onWatchTogether: () -> Unit,
    onOpenList: (Int, String) -> Unit,
    lazyScope: LazyListScope,
) {
    // 1 — هدر پروفایل.
    lazyScope.item { ProfileHeaderItem(dto, model, session, onMessage, onBack, onWatchTogether) }

    // 2 — نوار عمل.
    lazyScope.item { ProfileActionsItem(dto, session, model, onOpenList, onMessage) }

    // A hidden profile gets only the header, the actions bar and the hidden notice. The early
    // return also skips the footer, so the footer appears only on viewable profiles.
    if (!dto.can_view) {
        // پروفایل قابل مشاهده نیست → لیست‌ها مخفی.
        lazyScope.item { ProfileHiddenItem(dto) }

        return
    }

    // With no lists, the lists header is not shown either, only the empty placeholder.
    if (model.lists.isEmpty()) {
        lazyScope.item { EmptyListsItem() }
    } else {
        lazyScope.item { ProfileListsHeaderItem(dto, model) }

        // گرید دولستونه — هر سطر تا ۲ لیست کنار هم.
        val rows = model.lists.chunked(2)

        // Keyed by row index, so each index maps to one chunk of up to two lists.
        lazyScope.items(rows.size) { r ->
            ProfileListRowItem(rows[r], model, session, onMessage)
        }
    }

    lazyScope.item { ProfileFooterItem() }
}

@Composable
private fun CircleButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .border(1.dp, FpTheme.hairline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
internal fun MoreDots() {
    Canvas(Modifier.size(16.dp)) {
        // With a 16dp canvas, the dot centres sit at 3.2, 8 and 12.8dp, 4.8dp apart. At 3.4dp
        // wide, the dots never touch.
        val r = 1.7.dp.toPx()

        for (ty in listOf(0.2f, 0.5f, 0.8f)) {
            drawCircle(Color.White, r, Offset(size.width / 2f, size.height * ty))
        }
    }
}

@Composable
internal fun OnlineLine() {
    Row(
        Modifier.padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(FpTheme.success),
        )
        Text("آنلاین", color = FpTheme.success, fontSize = 12.sp, fontFamily = fpFontFamily)
    }
}
