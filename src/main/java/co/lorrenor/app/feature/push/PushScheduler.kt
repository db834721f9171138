package co.lorrenor.app.feature.push

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/**
 * Schedules the background wake-ups for push sync:
 *  - a **periodic job** (~15m), persisted across reboots;
 *  - a one-shot **"soon" job** that runs after a short delay.
 * All jobs fire [PushJobService], which runs [PushSync].
 */
object PushScheduler {
    const val JOB_PERIODIC = 7801
    const val JOB_SOON = 7802
    /**
     * 15 minutes is the JobScheduler minimum period; shorter values would be raised to it.
     */
    private const val PERIOD_MS = 15L * 60 * 1000

    /** Ensure the periodic job is registered (idempotent — if it's already pending leave it). */
    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        // Scheduling the same job id again replaces the pending job and restarts its period, so an
        // existing job is left alone.
        if (js.getPendingJob(JOB_PERIODIC) != null) return
        // schedule can throw; a failure leaves no job and is not reported.
        runCatching {
            js.schedule(
                JobInfo.Builder(JOB_PERIODIC, ComponentName(ctx, PushJobService::class.java))
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)   // survive reboot
                    .build()
            )
        }
    }

    /** One-shot "check soon". Default ~60s. */
    fun soon(ctx: Context, delayMs: Long = 60_000L) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        runCatching {
            // Reusing JOB_SOON replaces any pending one-shot, so repeated calls push it later
            // rather than stacking jobs.
            js.schedule(
                JobInfo.Builder(JOB_SOON, ComponentName(ctx, PushJobService::class.java))
                    .setMinimumLatency(delayMs)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }

    /** Stop all background sync jobs. */
    fun cancel(ctx: Context) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        js.cancel(JOB_PERIODIC)
        js.cancel(JOB_SOON)
    }
}
