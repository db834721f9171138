/*
 * Serializable wrapper around one status string, which is empty when the key is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentPostData(val status: String = "")
