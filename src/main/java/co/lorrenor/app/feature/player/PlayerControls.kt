/*
 * Draws the video player's on-screen controls in Compose: a time formatter, a corner settings
 * button and the bottom control bar. WatchControlBar keeps no playback state of its own. It draws
 * from the values it is given and reports every tap through a callback, so the caller must pass
 * fresh values back for the bar to change. Its only local state is the in-progress drag value of
 * the seek slider and one open flag for each of its three dropdown menus. Every menu row closes
 * its menu first and then fires its callback.
 */
package co.lorrenor.app.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.ClosedCaptionOff
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.ui.auth.faDigits

/** `1:02:03` / `02:03` for a position in milliseconds, in Persian digits; negatives read as zero. */
fun fmtTime(ms: Long): String {
    // Whole seconds, truncated by integer division: 3 723 500 ms gives 3723, and 999 ms gives 0.
    val total = (ms.coerceAtLeast(0L) / 1000L)
    // Continuing 3723: h = 1, m = (3723 % 3600) / 60 = 2, s = 3, which formats as "1:02:03".
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours appear only from one hour up and are not padded. For 125 000 ms, h = 0, so the text is
    // "02:05".
    val text = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    // The digits are passed through faDigits only after formatting, so the padding zeros are
    // converted too.
    return faDigits(text)
}

/** The gear at the top corner of the player; opens the player settings. */
@Composable
fun GearButton(onClick: () -> Unit) {
    // The label is set on the 40 dp circle itself, so the whole tap target is announced as one
    // control.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .clickable(onClick = onClick)
            .semantics { contentDescription = "تنظیمات پخش" },
        contentAlignment = Alignment.Center,
    ) {
        // White settings icon at 22dp. A null contentDescription marks it decorative, so any label
        // must come from the enclosing control.
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }
}

/**
 * The player's bottom bar: the seek line with both times, then play/pause, sound, captions
 * (languages, both, off), the audio version when a dub exists, quality, the fit mode and
 * full-screen. Shared by the watch page and the party room.
 */
@Composable
fun WatchControlBar(
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    muted: Boolean,
    subtitlesEnabled: Boolean,
    hasTextTracks: Boolean,
    fullscreen: Boolean,
    videoFit: VideoFit,
    qualityLabel: String,
    qualityOptions: List<QualityOption>,
    onQualityChoice: (QualityOption) -> Unit,
    onToggleMute: () -> Unit,
    onToggleSubtitle: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onCycleFit: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    subtitleLanguages: List<SubtitleLanguage>,
    activeSubtitleLang: String,
    onSubtitleChoice: (String?) -> Unit,
    hasDub: Boolean,
    audioMode: String,
    onAudioChoice: (String) -> Unit,
    dubNote: String = "",
    secondSubtitleLang: String = "",
    onSubtitleBoth: () -> Unit = {},
) {
    // While the thumb is dragged the slider shows the finger, and the seek happens on release.
    var scrub by remember { mutableStateOf<Float?>(null) }
    // Each menu has its own flag, so the three menus open and close independently. remember keeps
    // them across recompositions at this call site.
    var subMenu by remember { mutableStateOf(false) }
    var qualityMenu by remember { mutableStateOf(false) }
    var audioMenu by remember { mutableStateOf(false) }
    // Keeps the slider range at least 0f..1f, so a zero or negative duration, as before a stream
    // reports its length, never gives an empty range.
    val span = duration.coerceAtLeast(1L).toFloat()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Elapsed time on one side and total duration on the other, both formatted with
            // fmtTime.
            Text(fmtTime(position), color = Color.White, fontSize = 11.sp)
            // Shows the drag value while one exists, otherwise the position clamped to
            // 0..duration. Release seeks once to the dragged value truncated to whole
            // milliseconds, then clears scrub so the thumb follows position again. A release with
            // no drag value seeks nothing.
            Slider(
                value = scrub ?: position.coerceIn(0L, duration.coerceAtLeast(0L)).toFloat(),
                onValueChange = { scrub = it },
                onValueChangeFinished = { scrub?.let { onSeek(it.toLong()) }; scrub = null },
                valueRange = 0f..span,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                colors = SliderDefaults.colors(thumbColor = FpColor.brandRed, activeTrackColor = FpColor.brandRed),
            )
            Text(fmtTime(duration), color = Color.White, fontSize = 11.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The icon shows the current state, and the label names what a tap will do.
            BarButton(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "توقف" else "پخش", onPlayPause)
            // The icon shows whether sound is muted, and the label names the opposite action that
            // the tap performs.
            BarButton(if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, if (muted) "صدا" else "بی‌صدا", onToggleMute)
            // The weighted spacer takes all free width, pushing every later control to the far end
            // of the row.
            Spacer(Modifier.weight(1f))
            // With no text tracks the whole caption button and its menu are left out.
            if (hasTextTracks) {
                Box {
                    // The icon only reflects subtitlesEnabled. Tapping just opens the menu, and
                    // the choice is made inside it.
                    BarButton(if (subtitlesEnabled) Icons.Filled.ClosedCaption else Icons.Filled.ClosedCaptionOff, "زیرنویس") { subMenu = true }
                    DropdownMenu(expanded = subMenu, onDismissRequest = { subMenu = false }) {
                        // One row per language. A row is checked only while subtitles are on and
                        // its code equals activeSubtitleLang. Choosing it passes that code.
                        subtitleLanguages.forEach { lang ->
                            DropdownMenuItem(
                                text = { Text(lang.label) },
                                trailingIcon = { if (subtitlesEnabled && lang.code == activeSubtitleLang) CheckMark() },
                                onClick = { subMenu = false; onSubtitleChoice(lang.code) },
                            )
                        }
                        // Both lines at once needs a second language to pair with.
                        if (subtitleLanguages.size > 1) {
                            // The check depends only on secondSubtitleLang being non-blank, so in
                            // bilingual mode a language row may be checked as well.
                            DropdownMenuItem(
                                text = { Text("دوزبانه") },
                                trailingIcon = { if (subtitlesEnabled && secondSubtitleLang.isNotBlank()) CheckMark() },
                                onClick = { subMenu = false; onSubtitleBoth() },
                            )
                        }
                        // Passes null to onSubtitleChoice, the same callback the language rows
                        // use. It is checked whenever subtitles are off.
                        DropdownMenuItem(
                            text = { Text("خاموش") },
                            trailingIcon = { if (!subtitlesEnabled) CheckMark() },
                            onClick = { subMenu = false; onSubtitleChoice(null) },
                        )
                    }
                }
            }
            // The audio-version menu exists only when hasDub is true.
            if (hasDub) {
                Box {
                    BarButton(Icons.Filled.RecordVoiceOver, "صدای فیلم") { audioMenu = true }
                    DropdownMenu(expanded = audioMenu, onDismissRequest = { audioMenu = false }) {
                        // Two fixed choices compared to audioMode by equality. If audioMode
                        // matches neither, no row is checked. The chosen mode value is passed
                        // unchanged to onAudioChoice.
                        listOf(DubAudio.DUB to "دوبلهٔ فارسی", DubAudio.ORIGINAL to "زبان اصلی").forEach { (mode, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                trailingIcon = { if (audioMode == mode) CheckMark() },
                                onClick = { audioMenu = false; onAudioChoice(mode) },
                            )
                        }
                        // Plain grey text inside the menu, below the choices, not clickable, and
                        // shown only when dubNote is non-blank.
                        if (dubNote.isNotBlank()) Text(dubNote, color = Color(0xFF9CA3AF), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
            }
            // A single rung (Auto only) leaves nothing to pick, so the menu is not offered.
            if (qualityOptions.size > 1) {
                Box {
                    // The current quality is shown as its label text rather than an icon. The
                    // semantics line gives it a spoken name separate from that text.
                    Text(
                        qualityLabel,
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable { qualityMenu = true }
                            .semantics { contentDescription = "کیفیت" }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                    DropdownMenu(expanded = qualityMenu, onDismissRequest = { qualityMenu = false }) {
                        // Every option gets a row. Its mark comes from comparing the option's
                        // label with qualityLabel, and tapping hands the option itself to
                        // onQualityChoice.
                        qualityOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { WatchControlBarLabel(option) },
                                leadingIcon = { WatchControlBarQualityMark(option, qualityLabel) },
                                onClick = { qualityMenu = false; onQualityChoice(option) },
                            )
                        }
                    }
                }
            }
            // Shows the current fit's label. A tap only calls onCycleFit, so the caller decides
            // which mode comes next. With no contentDescription, the label text is what gets read
            // out.
            Text(
                videoFit.label,
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onCycleFit).padding(horizontal = 8.dp, vertical = 8.dp),
            )
            // The icon shows whether the player is full-screen now, and the label stays the same
            // in both states.
            BarButton(if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, "تمام‌صفحه", onToggleFullscreen)
        }
    }
}

/**
 * Gives a 40 dp circular tap target around a 24 dp white icon. The label becomes the icon's
 * content description, so it is what gets announced.
 */
@Composable
private fun BarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(24.dp))
    }
}

/**
 * Puts a 15 dp red check followed by a 2 dp gap into whatever slot calls it, here each caption and
 * audio row's trailing icon.
 */
@Composable
private fun CheckMark() {
    Icon(Icons.Filled.Check, contentDescription = null, tint = FpColor.brandRed, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(2.dp))
}

/**
 * Draws the option's label as white 12.5 sp text.
 */
@Composable
internal fun WatchControlBarLabel(
    option: QualityOption,
) {
    // Used as the text slot of each quality menu row.
    Text(
        text = option.label,
        color = Color.White,
        fontSize = 12.5.sp,
    )
}

/**
 * Fills the leading slot of each quality row with a 15 dp check or an equal-sized blank.
 * qualityLabel is nullable here, though WatchControlBar always passes a String.
 */
@Composable
internal fun WatchControlBarQualityMark(
    option: QualityOption,
    qualityLabel: String?,
) {
    // Matched by label: a null qualityLabel marks nothing, and options sharing a label all get the
    // check.
    if (option.label == qualityLabel) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = FpColor.brandRed,
        )
    } else {
        // Same 15 dp size keeps unchecked rows aligned with the checked one.
        Spacer(Modifier.size(15.dp))
    }
}
