/*
 * Runs Media3's foreground download service for offline titles. Its DownloadManager and progress
 * notification come from the app container's offline engine, looked up again on each call, and
 * PlatformScheduler lets the system restart pending downloads.
 */
package co.lorrenor.app.feature.offline

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.R

/**
 * Arguments: foreground notification id, a 1000 ms progress refresh interval, and the notification
 * channel's id, name and description.
 */
class OfflineDownloadService :
	DownloadService(
		7301,
		1000L,
		"offline_downloads",
		R.string.offline_channel_name,
		R.string.offline_channel_description,
	) {
	/**
	 * Resolved on each access; throws if the application is not a LorreNorApp.
	 */
	private val engine get() = (application as LorreNorApp).container.offline

	override fun getDownloadManager(): DownloadManager = engine.downloadManager

	override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

	override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
		engine.progressNotification(downloads, notMetRequirements)

	companion object {
		// Job id that PlatformScheduler registers with the system job scheduler.
		private const val JOB_ID = 7302
	}
}
