/*
 * Wraps the notification and push-feed API calls: list, summary and pushFeed go through safeCall
 * into ApiResult, while read calls return the raw envelope inside Kotlin's Result.
 */
package co.lorrenor.app.data

import co.lorrenor.app.feature.push.PushFeedData

class NotificationRepository(private val api: LorreNorApi) {
    suspend fun list(): ApiResult<NotificationsData> = safeCall { api.notifications() }
    suspend fun summary(): ApiResult<NotificationSummary> = safeCall { api.notifSummary() }
    /**
     * Both read calls use one endpoint and differ only in which request field they set.
     */
    suspend fun readAll(): Result<ApiEnvelope<UnreadData>> = runCatching { api.notifRead(NotifReadRequest(all = true)) }
    suspend fun read(id: Int): Result<ApiEnvelope<UnreadData>> = runCatching { api.notifRead(NotifReadRequest(id = id)) }

    /**
     * A null cursor is sent as an empty string.
     */
    suspend fun pushFeed(cursor: String?): ApiResult<PushFeedData> = safeCall { api.pushFeed(cursor.orEmpty()) }
}
