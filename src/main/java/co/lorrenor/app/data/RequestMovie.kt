package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The title a content request points at; no caller reads a field of it yet.
 */
@Serializable
class RequestMovie
