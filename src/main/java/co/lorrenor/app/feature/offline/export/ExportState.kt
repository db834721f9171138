/*
 * Export lifecycle: queued, running with progress, done with a result uri, or failed with a
 * message.
 */
package co.lorrenor.app.feature.offline.export

sealed interface ExportState {
    data object Queued : ExportState
    data class Running(val progress: Float) : ExportState
    data class Done(val uri: String) : ExportState
    data class Failed(val message: String) : ExportState
}
