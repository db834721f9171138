/*
 * Keeps the app in the foreground while the exporter reports busy, showing its progress
 * notification. Each start command calls startForeground again with a fresh notification. It then
 * launches at most one polling coroutine on the main thread. The coroutine checks busy every 700
 * ms and re-posts the notification under the same ID 7302 while busy. Once busy is false, it
 * removes the notification and stops the service. Destroying the service cancels the scope, and
 * the poll with it.
 */
package co.lorrenor.app.feature.offline.export

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import co.lorrenor.app.LorreNorApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the process in the foreground while an export runs (`exporter.busy`), refreshing the
 * progress notification until it finishes.
 */
class OfflineExportService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val exporter = (application as LorreNorApp).container.offline.exporter
        // This runs on every start command because a service started through
        // startForegroundService must call startForeground promptly.
        ServiceCompat.startForeground(
            this, 7302, exporter.progressNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else 0,
        )
        // A repeated start while a poll is still active reuses that poll, so only one loop runs
        // per service instance.
        if (watch?.isActive != true) watch = scope.launch {
            // Give the export a moment to start; a service with nothing to export must not linger.
            delay(700)
            while (true) {
                if (!exporter.busy) {
                    ServiceCompat.stopForeground(this@OfflineExportService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return@launch
                }
                // A throw from notify is swallowed so the loop keeps polling and can still stop
                // the service.
                runCatching { NotificationManagerCompat.from(this@OfflineExportService)
                    .notify(7302, exporter.progressNotification()) }
                delay(700)
            }
        }
        // If the process is killed, the system does not recreate the service, since there would be
        // no export to watch.
        return START_NOT_STICKY
    }

    /**
     * Cancelling the SupervisorJob stops the poll when the system destroys the service before the
     * export ends.
     */
    override fun onDestroy() { scope.coroutineContext[Job]?.cancel(); super.onDestroy() }

    companion object {
        /** Best-effort: a throw here (background-start restrictions) is swallowed. */
        fun start(ctx: Context) {
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, OfflineExportService::class.java)) }
        }
    }
}
