package co.lorrenor.app.designsystem.glass

import android.os.Build
import java.util.concurrent.atomic.AtomicInteger

/**
 * The most glass this device can offer.
 */
internal object GlassCapability {
    /**
     * A process-lifetime latch: once set, [ceiling] no longer offers
     * [GlassTier.Lens].
     */
    @Volatile
    var lensBroken: Boolean = false

    /** Sampling count; the governor only judges frames while it is above zero. */
    val sampling = AtomicInteger(0)

    /**
     * The most a device can be asked for right now: [GlassTier.Lens] from
     * API 33 unless [lensBroken], [GlassTier.Blur] from API 32,
     * [GlassTier.Solid] below that.
     */
    fun ceiling(): GlassTier =
        when {
            // This is checked first, so lensBroken has no effect below API 32.
            Build.VERSION.SDK_INT < 32 -> GlassTier.Solid
            // From API 33 up, lensBroken alone drops the ceiling to Blur.
            Build.VERSION.SDK_INT < 33 || lensBroken -> GlassTier.Blur
            else -> GlassTier.Lens
        }
}
