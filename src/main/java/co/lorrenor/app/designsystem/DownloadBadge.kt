/*
 * Pairs a nullable progress value with a busy flag, the state shown by a download badge.
 */
package co.lorrenor.app.designsystem

data class DownloadBadge(
    val progress: Float?,
    val busy: Boolean,
)
