package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.feature.profile.AvatarArt

/** Full-size centred spinner for a screen whose first load is in flight. */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/** Full-size failure state: the message and a retry button. */
@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            Button(onClick = onRetry) { Text("تلاش دوباره") }
        }
    }
}

/** A signed-in screen as a guest sees it: its top bar, [message] and the sign-in button. */
@Composable
fun SignInFirst(title: String, message: String, onBack: () -> Unit, onLogin: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        FpTopBar(title = title, onBack = onBack)
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(message)
                Spacer(Modifier.height(14.dp))
                Button(onClick = onLogin) { Text("ورود / ثبت‌نام") }
            }
        }
    }
}

/** Image model for an avatar: the url, or the default avatar art when there is none. */
fun avatarModel(url: String?): Any? = url?.takeIf { it.isNotBlank() } ?: AvatarArt.defaultRes()

/** A username as shown in the UI: "@username". */
fun atName(username: String): String = "@$username"

/** Extension form of [atName], as some callers write it. */
@JvmName("atNameOf")
fun String.atName(): String = atName(this)
