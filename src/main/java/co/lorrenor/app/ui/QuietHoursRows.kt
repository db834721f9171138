/*
 * Renders the quiet-hours switch and, only while it is on, a second row showing the start and end
 * hours. Flipping the switch updates the screen state and the store together. Tapping the hours
 * row just sets the hours flag to true for the caller to act on.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import co.lorrenor.app.feature.push.PushPoster
import co.lorrenor.app.feature.push.PushStore

/** ردیف‌های «سکوت» و «ساعت‌ها». */
@Composable internal fun LazyItemScope.QuietHoursRows(
    store: PushStore,
    quietOn: MutableState<Boolean>,
    quietStart: MutableIntState,
    quietEnd: MutableIntState,
    hours: MutableState<Boolean>,
) {
    // The subtitle text depends on quietOn. The toggle writes quietOn first so the screen
    // recomposes, then copies the same value into store.quietEnabled.
    SwitchRow(
        GlyphKind.Moon, Color(0xFF8E7CFF), "ساعت سکوت",
        if (quietOn.value) "دوستان، فیلم‌ها و اطلاعیه‌ها بی‌صدا می‌آیند؛ پیام‌ها نه" else "اعلان‌ها در همهٔ ساعت‌ها صدا دارند",
        quietOn.value,
    ) { on ->
        quietOn.value = on; store.quietEnabled = on
    }
    // Turning the switch off hides the hours row but leaves quietStart and quietEnd unchanged.
    if (quietOn.value) {
        Divider()
        // The subtitle joins the start and end hours, each formatted by PushPoster.faNum.
        NavRow(
            GlyphKind.Clock, Color(0xFF8E7CFF), "ساعت‌ها",
            "${PushPoster.faNum(quietStart.intValue)} تا ${PushPoster.faNum(quietEnd.intValue)}",
        ) { hours.value = true }
    }
}
