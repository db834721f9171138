package co.lorrenor.app.data

/**
 * Typed outcome of an API call.
 * Success carries the data with its message and meta; Failure carries the error code, message and HTTP status.
 */
sealed interface ApiResult<out T> {
    data class Success<T>(val data: T, val message: String = "", val meta: ApiMeta? = null) : ApiResult<T>
    /**
     * As ApiResult<Nothing>, one Failure fits any T; httpStatus defaults to 0.
     */
    data class Failure(val code: String, val message: String, val httpStatus: Int = 0) : ApiResult<Nothing>
}
