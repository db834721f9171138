/*
 * Renders the scrollable edit-profile form, whose draft values live in MutableState holders owned
 * by the caller and written directly by each field's change handler. Avatar and cover taps only
 * set avatarFlow or coverFlow to true; this composable does nothing else with them. Progress and
 * status come from the view model's avatarSaving, saving and usernameState. Save converts the
 * three Jalali date fields with jalaliToGregorian, then calls model.saveProfile, whose success
 * callback runs session.onAuthenticated before onClose.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.feature.detail.springPress
import co.lorrenor.app.ui.AvatarImage
import co.lorrenor.app.ui.MyProfileViewModel
import co.lorrenor.app.ui.SessionViewModel
import coil.compose.AsyncImage

/** Scrollable body of the edit-profile sheet. */
@Composable
internal fun EditProfileSheetContent(
    dto: ProfileDto, model: MyProfileViewModel,
    displayName: MutableState<String>, username: MutableState<String>,
    bio: MutableState<String>, gender: MutableState<String>,
    session: SessionViewModel,
    jalaliYear: MutableState<String>, jalaliMonth: MutableState<String>, jalaliDay: MutableState<String>,
    onClose: () -> Unit,
    avatarFlow: MutableState<Boolean>, coverFlow: MutableState<Boolean>,
) {
    // verticalScroll lets the whole form scroll inside the sheet when it is taller than the
    // available height.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 4.dp)) {
        // Avatar preview + a labelled change button
        Box(Modifier.align(Alignment.CenterHorizontally).clickable { avatarFlow.value = true }) {
            // The 3dp padding inside the gradient circle leaves a 3dp ring showing around the
            // avatar, so a 104dp circle holds a 98dp image.
            Box(
                Modifier.size(104.dp).clip(CircleShape)
                    .background(Brush.sweepGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86), FpTheme.accent, Color(0xFFFF6296))))
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The draft gender.value is passed, not a value from dto, so the avatar follows
                // the segmented choice before anything is saved.
                AvatarImage(dto.avatar_url, gender.value,
                    Modifier.fillMaxSize().clip(CircleShape).border(3.dp, Color(0xFF07111F), CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
            }
            // matchParentSize makes the dimming overlay cover the avatar box without making it
            // larger; it stays visible for as long as model.avatarSaving is true.
            if (model.avatarSaving) {
                Box(Modifier.matchParentSize().clip(CircleShape).background(Color(0x99000000)), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = FpTheme.text, strokeWidth = 2.dp)
                }
            }
        }
        Spacer(Modifier.height(9.dp))
        Row(Modifier.align(Alignment.CenterHorizontally)) {
            // This button sets the same flag as tapping the avatar, so both lead to the same flow.
            MiniButton("تغییر تصویر پروفایل", true) { avatarFlow.value = true }
        }
        Spacer(Modifier.height(18.dp))

        // Cover — tap the box to change it when set, or to add one when empty.
        Label("کاور پروفایل")
        // The whole box is clickable whether or not a cover exists; only its label changes.
        Box(
            Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(16.dp)).background(FpColor.glassWell)
                .border(1.dp, FpColor.glassBorder, RoundedCornerShape(16.dp)).clickable { coverFlow.value = true },
            contentAlignment = Alignment.Center,
        ) {
            // isNotBlank means a URL made only of whitespace counts as no cover, so the add prompt
            // is shown.
            if (dto.cover_url.isNotBlank()) {
                AsyncImage(dto.cover_url, null, Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop)
                Box(Modifier.fillMaxSize().background(Color(0x33000000)), Alignment.Center) {
                    Text("تغییر کاور", color = FpTheme.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Text("افزودن کاور سینمایی +", color = FpTheme.textSoft, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The remove link uses the same condition as the preview. It calls model.deleteCover
        // directly, with no confirmation step.
        if (dto.cover_url.isNotBlank()) {
            Spacer(Modifier.height(7.dp))
            Text("حذف کاور", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF8A9B),
                modifier = Modifier.clickable { model.deleteCover() }.padding(horizontal = 4.dp, vertical = 2.dp))
        }
        Spacer(Modifier.height(18.dp))

        // Display name
        Label("نام مستعار"); Field(displayName.value, { displayName.value = it }, "مثلاً متین", true)
        Spacer(Modifier.height(12.dp))

        // Username with live availability
        Label("نام کاربری")
        // Each keystroke is lowercased and then reduced to letters, digits, underscore and dot.
        // For example, "Ali Reza!" becomes "alireza". isLetterOrDigit is Unicode-aware, so
        // non-Latin letters also pass.
        Field(username.value, { v ->
            username.value = v.lowercase().filter { it.isLetterOrDigit() || it == '_' || it == '.' }
            // The filtered value is checked on every change, and the stored dto.username is passed
            // alongside it.
            model.checkUsername(username.value, dto.username)
        }, "username", true, prefix = "@")
        // The status row is drawn only when usernameState is non-null. While the check runs it
        // shows a spinner; otherwise it shows the message, coloured by ok.
        model.usernameState?.let { st ->
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (st.checking) {
                    CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp, color = FpColor.brandBlue)
                    Spacer(Modifier.width(6.dp)); Text("در حال بررسی…", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else Text(st.message, fontSize = 10.sp, color = if (st.ok) FpColor.onlineGreen else Color(0xFFFF8A9B))
            }
        }
        Spacer(Modifier.height(12.dp))

        // Bio
        Label("بیوگرافی")
        // An edit that would make the bio longer than 500 characters is dropped whole, so an
        // oversized paste keeps the old text instead of truncating it.
        Field(bio.value, { if (it.length <= 500) bio.value = it }, "بیوگرافی کوتاه…", false, 88.dp)
        Spacer(Modifier.height(14.dp))

        // Gender
        Label("جنسیت")
        GenderSegmented(gender.value) { gender.value = it }
        Spacer(Modifier.height(14.dp))

        // Birthdate — Jalali year / month / day fields
        Label("تاریخ تولد (شمسی)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // take limits the length by keeping only the leading characters. For example, "14023"
            // becomes "1402". Month and day are cut to two characters the same way.
            NumField(jalaliYear.value, { jalaliYear.value = it.take(4) }, "سال", Modifier.weight(1.4f))
            NumField(jalaliMonth.value, { jalaliMonth.value = it.take(2) }, "ماه", Modifier.weight(1f))
            NumField(jalaliDay.value, { jalaliDay.value = it.take(2) }, "روز", Modifier.weight(1f))
        }
        Text("سن در پروفایل عمومی نمایش داده نمی‌شود.", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 2.dp, top = 5.dp))
        Spacer(Modifier.height(20.dp))

        // Interests editor
        InterestsEditor(model, session.showInterestPeople)
        Spacer(Modifier.height(20.dp))

        // Save
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86))))
            .border(1.dp, Color(0x8CFFAEC6), RoundedCornerShape(16.dp))
            .springPress {
                // The date is converted from the raw field strings at tap time, and its result is
                // passed to saveProfile unchanged.
                val bd = jalaliToGregorian(jalaliYear.value, jalaliMonth.value, jalaliDay.value)
                // Display name, bio and username are trimmed before saving, but gender is passed
                // as it is.
                model.saveProfile(displayName.value.trim(), bio.value.trim(), gender.value, bd, username.value.trim()) {
                    session.onAuthenticated(); onClose()
                }
            }.padding(vertical = 14.dp), Alignment.Center) {
            // The label is replaced by a spinner while model.saving is true.
            if (model.saving) CircularProgressIndicator(Modifier.size(18.dp), color = FpTheme.text, strokeWidth = 2.dp)
            else Text("ذخیره‌ی تغییرات", color = FpTheme.text, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
        }
        Spacer(Modifier.height(24.dp))
    }
}
