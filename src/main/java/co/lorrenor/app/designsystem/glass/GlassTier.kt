package co.lorrenor.app.designsystem.glass

import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * How much real glass (refraction lens / blurred backdrop) a surface may
 * use. A higher ordinal is more restrictive, so caps are compared by
 * ordinal.
 */
enum class GlassTier { Lens, Blur, Solid }

/** Tier handed down to glass surfaces; null when none is provided. */
val LocalGlassTier: ProvidableCompositionLocal<GlassTier?> = compositionLocalOf { null }

/** Whether glass surfaces may animate. */
val localGlassMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * The live tier: the capability ceiling, lowered for low-RAM devices,
 * battery saver and thermal throttling, and further capped by
 * [GlassGovernor]. Re-evaluated on resume and whenever power state changes.
 */
@Composable
fun rememberGlassTier(): GlassTier {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This is computed once for the first composition. Later changes arrive only through refresh.
    val tierState = remember { mutableStateOf(currentTier(context)) }
    // Keyed on owner and context, so the observer, receiver and governor are detached and attached
    // again when either changes.
    DisposableEffect(lifecycleOwner, context) {
        val refresh = { tierState.value = currentTier(context) }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        val stopWatchingPower = watchPower(context, refresh)
        val stopJankGovernor = GlassGovernor.attach(context)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopWatchingPower()
            stopJankGovernor()
        }
    }
    val governorCap = GlassGovernor.cap
    // The stricter of the two wins by ordinal. A Lens tier under a Blur cap yields Blur, and a
    // Solid tier stays Solid under any cap.
    return if (governorCap.ordinal > tierState.value.ordinal) governorCap else tierState.value
}

/** Whether system animations are enabled; assumed on before API 26. */
fun systemAnimationsOn(): Boolean =
    if (Build.VERSION.SDK_INT >= 26) ValueAnimator.areAnimatorsEnabled() else true

// Thresholds for isGlassSlow.
private const val RENDER_SHARE = 0.55
/**
 * This is 20 ms. With 30 ms total and 18 ms rendering, 18 ≥ 30 × 0.55 = 16.5, so the frame is
 * slow; with 15 ms rendering it is not.
 */
private const val SLOW_NANOS = 20_000_000L

/**
 * Whether a measured frame counts as slow: longer than [SLOW_NANOS] in total,
 * with rendering taking at least [RENDER_SHARE] of it.
 */
fun isGlassSlow(totalNanos: Long, renderNanos: Long): Boolean =
    totalNanos > SLOW_NANOS && renderNanos >= totalNanos * RENDER_SHARE

/**
 * Cap to start a session with: the remembered cap once it has two strikes
 * under the same version, otherwise [GlassTier.Lens].
 */
fun startingCap(memory: GovernorMemory?, version: Int): GlassTier =
    if (memory != null && memory.version == version && memory.strikes >= 2) memory.cap else GlassTier.Lens

private fun currentTier(context: Context): GlassTier {
    val ceiling = GlassCapability.ceiling()
    val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // Low-RAM devices get Solid before the power state is looked at, whatever the ceiling.
    if (activityManager?.isLowRamDevice == true) return GlassTier.Solid
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val throttled = powerManager?.let {
        it.isPowerSaveMode ||
            (Build.VERSION.SDK_INT >= 29 && it.currentThermalStatus >= 3)
    } == true
    // Throttling only steps a Lens ceiling down to Blur. A Blur or Solid ceiling is returned
    // unchanged.
    return if (throttled && ceiling == GlassTier.Lens) GlassTier.Blur else ceiling
}

/**
 * Calls [onChange] on the main thread when battery saver toggles or, on
 * API 29+, when the thermal status changes. Returns a function that stops
 * watching.
 */
private fun watchPower(context: Context, onChange: () -> Unit): () -> Unit {
    // The receiver is registered and unregistered on this same application context.
    val appContext = context.applicationContext
    val handler = Handler(Looper.getMainLooper())

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // Both the broadcast and the heat callback post to the main looper, so onChange runs
            // there whichever thread delivers the event.
            handler.post(onChange)
        }
    }
    // A failed registration is tolerated, and receiverActive keeps the stopper from unregistering
    // a receiver that was never registered.
    val receiverActive = runCatching {
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }.isSuccess

    val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val unregisterHeat = if (Build.VERSION.SDK_INT >= 29 && powerManager != null) {
        // If starting throws or yields null, a no-op stands in so the stopper can always call it.
        runCatching { HeatWatch.start(powerManager) { handler.post(onChange) } }.getOrNull() ?: {}
    } else {
        {}
    }

    // Each step is wrapped separately, so a failure in one still lets the other run.
    return {
        if (receiverActive) runCatching { appContext.unregisterReceiver(receiver) }
        runCatching { unregisterHeat() }
    }
}

/**
 * Walks the ContextWrapper chain and returns null if no Activity is found in it.
 */
internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
