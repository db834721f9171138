/*
 * Shows a web page inside a Compose screen, under a top bar with a back action and a progress bar
 * that appears while the page loads. The WebView is built once by the AndroidView factory. Its
 * chrome client writes load progress into shared state, which recomposes the bar. Its view client
 * checks each navigation against the current intercept prefix.
 */
package co.lorrenor.app.feature.web

import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import co.lorrenor.app.designsystem.FpTopBar

@Composable
fun WebScreen(
    url: String,
    title: String,
    /**
     * If a navigation URL starts with this prefix, we intercept it (we don't actually navigate)
     * and call [onIntercept] instead.
     */
    interceptPrefix: String? = null,
    onIntercept: () -> Unit = {},
    onBack: () -> Unit,
) {
    val progress = remember { mutableIntStateOf(0) }
    // The WebView clients are created only once, in the factory, so reading these delegated values
    // gives them the latest prefix and callback from recomposition rather than the values captured
    // at first composition.
    val prefix by rememberUpdatedState(interceptPrefix)
    val onIntercepted by rememberUpdatedState(onIntercept)

    // System back always leaves the screen through onBack and does not step back through the page
    // history.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize()) {
        FpTopBar(
            title = title,
            onBack = onBack,
            backContentDescription = "بازگشت به اپ",
        )
        // The bar is hidden at 0, before the first progress callback, and at 100, when loading is
        // done. For example, a value of 42 draws a bar filled to 0.42.
        if (progress.intValue in 1..99) {
            LinearProgressIndicator(
                progress = { progress.intValue / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                val u = request?.url?.toString()
                                val p = prefix
                                // Returning true cancels the WebView's own load. A null URL or a
                                // null prefix lets the navigation go ahead.
                                return if (u != null && p != null && u.startsWith(p)) {
                                    onIntercepted(); true
                                } else false
                            }
                        }
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                progress.intValue = newProgress
                            }
                        }
                        // This runs only inside the factory, so a later change to url does not
                        // reload the page.
                        loadUrl(url)
                    }
                },
            )
        }
    }
}
