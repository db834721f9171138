package co.lorrenor.app.designsystem.glass

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.FrameMetrics
import android.view.Window
import androidx.compose.runtime.mutableStateOf

/**
 * Steps the glass cap down when the renderer cannot keep up, and keeps the
 * step, the strike count and the app version in preferences.
 */
internal object GlassGovernor {
    private const val TAG = "GlassGovernor"
    private const val PREFS = "glass_governor"
    /**
     * No frames are judged for three seconds after a listener starts, and again after each
     * step-down.
     */
    private const val GRACE_MS = 3_000L

    /** The highest tier glass may use right now. */
    private val capState = mutableStateOf(GlassTier.Lens)
    /**
     * Backed by Compose state, so readers of cap recompose when it steps down.
     */
    var cap: GlassTier
        get() = capState.value
        private set(value) {
            capState.value = value
        }

    /** Whether a strike has already been counted in this process. */
    private var struckThisRun = false

    /** The stored cap is read once per process, not per attach. */
    private var loaded = false

    /**
     * Watches the frames of [context]'s window; the returned lambda stops
     * watching again.
     *
     * Below API 32 nothing is watched and the lambda does nothing.
     */
    fun attach(context: Context): () -> Unit {
        if (Build.VERSION.SDK_INT < 32) return NoOp
        return try {
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val version = appVersion(app)
            // Only the first attach in a process loads the stored cap. Later attaches keep the
            // current in-memory cap.
            if (!loaded) {
                loaded = true
                cap = startingCap(read(prefs), version)
            }
            (context.findActivity()?.window)?.let { window ->
                val listener = Watch(prefs, version)
                // Frame metrics are delivered on the main looper.
                window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
                // Each attach has its own listener and FrameLoad, and the lambda removes exactly
                // that one. Calling it twice does not throw.
                return { runCatching { window.removeOnFrameMetricsAvailableListener(listener) } }
            }
            NoOp
        } catch (failure: Throwable) {
            // VM errors such as OutOfMemoryError are rethrown. Anything else only logs.
            if (failure is VirtualMachineError) throw failure
            Log.w(TAG, "Not watching frames", failure)
            NoOp
        }
    }

    /**
     * The renderer couldn't keep up: take one step down and remember it.
     *
     * The ladder is Lens -> Blur -> Solid.
     */
    private fun stepDown(
        prefs: SharedPreferences,
        version: Int,
    ) {
        // Watch returns early at Solid, so this only runs from Lens or Blur.
        val newCap = if (cap == GlassTier.Lens) GlassTier.Blur else GlassTier.Solid
        cap = newCap
        Log.i(TAG, "Glass stepped down to $newCap: the renderer could not keep up")
        // Only the first step-down in a process counts as a strike; strikes
        // stored for another app version start over.
        val previous = read(prefs)?.takeIf { it.version == version }
        // Stored strikes 2 for this version: the first step-down this run makes 3. A second
        // step-down stays at 3. A stored different version restarts at 1.
        val newStrikes = (previous?.strikes ?: 0) + if (struckThisRun) 0 else 1
        struckThisRun = true
        // A failed write is ignored, so the in-memory cap still takes effect.
        runCatching {
            prefs.edit()
                .putInt("version", version)
                .putInt("strikes", newStrikes)
                .putString("cap", newCap.name)
                .apply()
        }
    }

    /**
     * Judges each frame after a grace period and steps the cap down when too
     * many frames in the window were slow.
     */
    private class Watch(
        private val prefs: SharedPreferences,
        private val version: Int,
    ) : Window.OnFrameMetricsAvailableListener {
        private var quietUntil = SystemClock.uptimeMillis() + GRACE_MS
        private val seen = FrameLoad()

        override fun onFrameMetricsAvailable(
            window: Window,
            metrics: FrameMetrics,
            dropCount: Int,
        ) {
            try {
                if (cap == GlassTier.Solid) return
                val uptimeMillis: Long = SystemClock.uptimeMillis()
                if (uptimeMillis < quietUntil) return

                // The first frame drawn in a window is never judged.
                if (metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L) return

                // Without sampling there is nothing to judge.
                if (GlassCapability.sampling.get() <= 0) return

                // FrameMetrics durations are in nanoseconds.
                val total = metrics.getMetric(FrameMetrics.TOTAL_DURATION)
                val commandAndSwap =
                    metrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION) +
                        metrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION)
                // Only frames reaching this point enter the window. Grace, first and unsampled
                // frames count neither way.
                if (seen.add(isGlassSlow(total, commandAndSwap))) {
                    stepDown(prefs, version)
                    // FrameLoad has already reset itself, so the next verdict needs a full fresh
                    // window after the grace period.
                    quietUntil = SystemClock.uptimeMillis() + GRACE_MS
                }
            } catch (throwable: Throwable) {
                if (throwable is VirtualMachineError) throw throwable
                // Swallowed: a failure here must not reach the framework.
            }
        }
    }

    private val NoOp: () -> Unit = {}

    private fun read(prefs: SharedPreferences): GovernorMemory? =
        runCatching {
            val version = prefs.getInt("version", -1)
            // An unknown tier name reads as null, which discards the whole memory.
            val cap = prefs.getString("cap", null)?.let { name -> GlassTier.entries.firstOrNull { it.name == name } }
            // An incomplete memory counts as none.
            if (version < 0 || cap == null) {
                null
            } else {
                // A missing strike count reads as 0.
                GovernorMemory(version, prefs.getInt("strikes", 0), cap)
            }
        }.getOrNull()

    /**
     * A failed lookup gives 0. That is not below zero, so read still treats it as a valid stored
     * version.
     */
    private fun appVersion(context: Context): Int =
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            info.versionCode
        }.getOrDefault(0)
}
