package co.lorrenor.app.feature.push

import android.app.job.JobParameters
import android.app.job.JobService
import co.lorrenor.app.LorreNorApp
import kotlinx.coroutines.launch

/**
 * Runs the background push sync when JobScheduler fires it, for both the periodic and the
 * one-shot ("soon") jobs.
 */
class PushJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val app = application as? LorreNorApp ?: return false
        app.container.appScope.launch {
            // Failures are swallowed so jobFinished is always reached; false means no retry.
            runCatching { PushSync.run(app) }
            jobFinished(params, false)
        }
        // True keeps the job held while the coroutine works; jobFinished must then be called or
        // the job stays running.
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean = true
}
