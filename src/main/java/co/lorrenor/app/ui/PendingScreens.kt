package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import co.lorrenor.app.data.SubscriptionState

/*
 * Temporary stand-ins for the screens and overlay parts the shell's routes call but that are not
 * in the build yet; each has exactly the signature its route (or LorreNorAppContent) calls and
 * shows a plain centred note. Each entry is removed when its feature issue lands, and the route
 * file gets back the import of the real screen that was taken out for it.
 */

/** The plain "coming soon" page every pending entry shows. */
@Composable
private fun Pending() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("به‌زودی", textAlign = TextAlign.Center)
    }
}

/** Temporary: the wallet (issue 14, feature.wallet.WalletScreen). */
@Composable
fun WalletScreen(factory: VMFactory, session: SessionViewModel, onLogin: () -> Unit, onBack: () -> Unit) = Pending()


/** Temporary: support tickets and requests (issue 14, feature.support.SupportScreen). */
@Composable
fun SupportScreen(factory: VMFactory, session: SessionViewModel, onToLogin: () -> Unit, onBack: () -> Unit, onToMovie: (String) -> Unit) = Pending()


/** Temporary: signed-in devices (issue 14, feature.account.DevicesScreen). */
@Composable
fun DevicesScreen(factory: VMFactory, session: SessionViewModel, onToLogin: () -> Unit, onBack: () -> Unit) = Pending()

/** Temporary overlay part: the subscription sheet (issue 14, feature.subscription.SubscriptionSheet); shows nothing. */
@Composable
fun SubscriptionSheet(vm: SubscriptionViewModel, currentTier: SubscriptionState?, onDismiss: () -> Unit) {}
