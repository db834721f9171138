/*
 * Exception for export failures, with a message and an optional cause.
 */
package co.lorrenor.app.feature.offline.export

class ExportException(message: String, cause: Throwable? = null) : Exception(message, cause)
