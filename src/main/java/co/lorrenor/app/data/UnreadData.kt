package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Reply of the read and summary calls; no caller reads a field of it yet.
 */
@Serializable
class UnreadData
