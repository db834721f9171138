/*
 * Hosts the app's single Compose activity. It sets up edge-to-edge bars and a splash handoff,
 * builds a VMFactory from the application's container, and renders LorreNorRoot in a dark,
 * right-to-left theme. Launch intents and later intents both go through takeOpenRequest. While the
 * activity is at least started, it marks PushForeground visible, answers PushPermission requests
 * with a notification permission prompt, and keeps running PushSync. Leaving the app asks
 * PushScheduler for a run soon.
 */
package co.lorrenor.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.designsystem.LorreNorTheme
import co.lorrenor.app.feature.push.PushForeground
import co.lorrenor.app.feature.push.PushOpen
import co.lorrenor.app.feature.push.PushPermission
import co.lorrenor.app.feature.push.PushScheduler
import co.lorrenor.app.feature.push.PushStore
import co.lorrenor.app.feature.push.PushSync
import co.lorrenor.app.ui.LorreNorRoot
import co.lorrenor.app.ui.OpenRequests
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.SplashHandoff
import co.lorrenor.app.ui.VMFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * This is registered as a field because registerForActivityResult must be called before the
     * activity reaches STARTED. A grant starts one PushSync run right away, and any failure is
     * swallowed by runCatching.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) lifecycleScope.launch { runCatching { PushSync.run(applicationContext) } }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Call BEFORE any content. Default style follows the system light/dark
        // (SystemBarStyle.auto); the real colors are re-applied in the composition.
        enableEdgeToEdge()

        // The handoff is attached to the activity and also handed to the root composable.
        val handoff = SplashHandoff { applyBars(true) }
        // The callback given to SplashHandoff re-applies the dark bar style through
        // applyBars(true).
        handoff.attach(this)

        val container = (application as LorreNorApp).container
        val vmFactory = VMFactory(container)

        // A push tap / local open request on launch.
        takeOpenRequest(intent)
        // This is called once per onCreate, and repeatOnLifecycle inside it restarts the work on
        // every return to STARTED.
        watchNotifications(container)

        setContent {
            // One SessionViewModel for the activity, passed down to the root.
            val session: SessionViewModel = viewModel(factory = vmFactory)
            val dark = true  // Always dark theme.
            // Follow through on the bars once the theme is available.
            LaunchedEffect(dark) { applyBars(dark) }
            LorreNorTheme(darkTheme = dark) {
                // The whole app is laid out right-to-left.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                    ) {
                        LorreNorRoot(vmFactory, session, handoff)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeOpenRequest(intent)
    }

    /**
     * Leaving the app (not just a configuration change) — ask PushScheduler for a run soon.
     */
    override fun onStop() {
        super.onStop()
        // A rotation also stops the activity but recreates it at once, so only a real exit
        // schedules the push run.
        if (!isChangingConfigurations) {
            PushScheduler.soon(applicationContext)
        }
    }

    private fun watchNotifications(container: AppContainer) {
        lifecycleScope.launch {
            // The block is cancelled when the activity drops below STARTED, which runs the finally
            // clause, so PushForeground.visible is true only while the activity is started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PushForeground.visible = true
                try {
                    launch {
                        PushPermission.requests.collect {
                            if (PushPermission.mayAsk(this@MainActivity)) {
                                val store = PushStore(this@MainActivity)
                                // The ask counter is bumped before the prompt is launched, so it
                                // counts the ask even if launch throws.
                                store.asks += 1
                                runCatching {
                                    askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }
                        }
                    }
                    // collectLatest cancels the running loop whenever a new sessionKey value
                    // arrives. A key of 0L syncs once and stops. Any other key syncs every 30
                    // seconds, for example at 0 s, 30 s and 60 s, until the key changes or the
                    // activity stops.
                    snapshotFlow { container.tokenStore.sessionKey }.collectLatest {
                        while (true) {
                            runCatching { PushSync.run(applicationContext) }
                            if (it == 0L) break
                            delay(30_000)
                        }
                    }
                } finally {
                    PushForeground.visible = false
                }
            }
        }
    }

    /** Read a push tap / local open request and hand it to the route hub. */
    private fun takeOpenRequest(intent: Intent?) {
        // When PushOpen.take returns true, it has consumed the intent, and any "fp_open" extra is
        // ignored.
        if (PushOpen.take(intent)) return
        intent?.getStringExtra("fp_open")?.let {
            OpenRequests.pending.value = it
            // Removing the extra keeps a later read of this same Intent from posting the request
            // again.
            intent.removeExtra("fp_open")
        }
    }

    /** Transparent system bars — only the icon contrast changes. */
    private fun applyBars(dark: Boolean) {
        // Both bars stay fully transparent. The dark style gives light icons, and the light style
        // gives dark ones.
        enableEdgeToEdge(
            statusBarStyle = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
    }
}
