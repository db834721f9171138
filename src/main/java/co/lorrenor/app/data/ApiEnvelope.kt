package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The envelope every endpoint answers with: `success`, the payload in `data`, a message for the
 * user, optional `meta`, and `error` on a failure. Absent keys decode to these defaults.
 */
@Serializable
data class ApiEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String = "",
    val meta: ApiMeta? = null,
    val error: ApiError? = null,
)
