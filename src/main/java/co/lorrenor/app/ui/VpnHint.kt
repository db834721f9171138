package co.lorrenor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import co.lorrenor.app.data.DomainResolver
import co.lorrenor.app.designsystem.fpFontFamily
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Tells a user that playback may be better with the VPN turned off. We don't guess
 * whether a VPN is active — we check the *exit country* ourselves by fetching
 * cloudflare.com/cdn-cgi/trace on a plain [OkHttpClient] and reading the `loc=` field
 * of that response. If the exit country is anything other than Iran, the hint shows.
 *
 * Dismissal is persisted (DataStore) for [VPN_HINT_HIDE_MS] (180 days).
 */
private const val HINT_TEXT =
    "\u0628\u0631\u0627\u06cc \u067e\u062e\u0634 \u0628\u0647\u062a\u0631\u060c \u0627\u06af\u0631 \u0648\u06cc\u200c\u067e\u06cc\u200c\u0627\u0646 \u0631\u0648\u0634\u0646 \u0627\u0633\u062a \u0622\u0646 \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646\u06cc\u062f."

/**
 * Dismissal hides the hint for this long (180 days).
 */
const val VPN_HINT_HIDE_MS = 180L * 24 * 60 * 60 * 1000

/**
 * The delegate yields one DataStore per process for the file "vpn_hint".
 */
internal val Context.vpnHintDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "vpn_hint")

internal val DismissedAt = longPreferencesKey("dismissed_at")

/**
 * Whether a dismissal at [dismissedAt] still hides the hint at [now], for windows of
 * [windowMs]. A future timestamp (clock moved back) counts as not-dismissed, and
 * nothing hides longer than the window.
 */
fun hintHiddenUntil(dismissedAt: Long, now: Long, windowMs: Long = VPN_HINT_HIDE_MS): Boolean =
    dismissedAt > 0 && now >= dismissedAt && now - dismissedAt < windowMs

/**
 * Whether [traceBody] — a cdn-cgi/trace response, `key=value` lines — names a `loc=`
 * other than Iran. Any failure to read the exit country (null, blank, no `loc=` line,
 * empty value) hides the hint rather than guessing.
 */
fun showsVpnHint(traceBody: String?): Boolean {
    if (traceBody.isNullOrBlank()) return false
    // Only the first `loc=` line counts. Lines are trimmed first, so leading spaces still match.
    val loc = traceBody.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("loc=") }
        ?.substringAfter("loc=")
        ?.trim()
        ?.uppercase(Locale.ROOT)
        ?: return false
    // Example: "loc= de " becomes "DE" and shows the hint. "loc=ir" becomes "IR" and does not. A
    // bare "loc=" leaves an empty value and does not.
    return loc.isNotEmpty() && loc != "IR"
}

/**
 * Fetches the cdn-cgi/trace ([traceUrl]) on a throwaway [OkHttpClient] with short
 * timeouts. `null` on a non-successful response or any failure.
 */
fun fetchEgressTrace(): String? = try {
    // A new client is built per call. The 4 s call timeout caps connect plus read, even though
    // each alone allows 3 s.
    OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()
        .newCall(Request.Builder().url(traceUrl()).build())
        .execute()
        .use { if (it.isSuccessful) it.body?.string() else null }
} catch (t: Throwable) {
    // Errors such as running out of memory propagate. Every other failure, including timeouts and
    // malformed URLs, becomes null and so hides the hint.
    if (t is VirtualMachineError) throw t
    null
}

/**
 * The trace URL: `cdn-cgi/trace` under the first API base of the `lorrenor.api.base` setting
 * (the one the API client starts from, [DomainResolver.defaultBases]), else cloudflare.com's.
 */
private fun traceUrl(): String =
    DomainResolver.defaultBases().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        ?.let { it.trimEnd('/') + "/cdn-cgi/trace" }
        ?: "https://www.cloudflare.com/cdn-cgi/trace"

/**
 * "VPN may affect playback" disclaimer — shows only when the user's exit looks foreign
 * (see this file's header doc for how that's determined). [visible] = false hides the
 * hint without unmounting it.
 */
@Composable
fun VpnPlaybackHint(modifier: Modifier = Modifier, visible: Boolean = true) {
    val context = LocalContext.current
    val store = remember { VpnHintStore(context) }
    val scope = rememberCoroutineScope()
    // Starts hidden, so nothing flashes before the exit country is known.
    var hintVisible by remember { mutableStateOf(false) }

    // The Unit key runs the check once per time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A recent dismissal skips the network request entirely.
        if (store.dismissedRecently()) return@LaunchedEffect
        // execute() blocks, so it must stay off the main thread.
        val outside = withContext(Dispatchers.IO) {
            showsVpnHint(fetchEgressTrace())
        }
        // The result only ever turns the hint on. A failed check leaves it hidden.
        if (outside) hintVisible = true
    }
    // This return sits after the effect, so the check still runs while [visible] is false and its
    // result is kept for when it becomes true.
    if (!hintVisible || !visible) return

    Row(
        modifier = modifier
            .statusBarsPadding()
            .padding(start = 20.dp, top = 8.dp, end = 20.dp)
            .widthIn(max = 360.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xCC12161E))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(14.dp))
            .padding(start = 12.dp, top = 7.dp, end = 4.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            HINT_TEXT,
            color = Color(0xE6FFFFFF),
            fontSize = 12.sp,
            fontFamily = fpFontFamily,
            lineHeight = 18.sp,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .padding(end = 6.dp),
            textAlign = TextAlign.Start,
        )
        Text(
            "×",
            color = Color(0xB3FFFFFF),
            fontSize = 18.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // Hides at once, before the dismissal is written.
                    hintVisible = false
                    // The write runs in the composition's scope and is cancelled if the hint
                    // leaves composition first.
                    scope.launch { store.dismiss() }
                }
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

private class VpnHintStore(context: Context) {
    private val app: Context = context.applicationContext

    suspend fun dismissedRecently(now: Long = System.currentTimeMillis()): Boolean {
        // With no stored dismissal the hint is not hidden. Otherwise hintHiddenUntil decides from
        // the stored time and now.
        val t = app.vpnHintDataStore.data.first()[DismissedAt] ?: return false
        return hintHiddenUntil(t, now)
    }

    suspend fun dismiss(now: Long = System.currentTimeMillis()) {
        // Stores epoch milliseconds, overwriting any earlier dismissal.
        app.vpnHintDataStore.edit { it[DismissedAt] = now }
    }
}
