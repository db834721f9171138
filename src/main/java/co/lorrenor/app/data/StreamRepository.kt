/*
 * Wraps the api calls for stream availability, playback sessions, position reports and
 * subscription payments, passing each through safeCall except the end-of-stream report, which
 * runCatching turns into a Result.
 */
package co.lorrenor.app.data

class StreamRepository(
    private val api: LorreNorApi,
    private val tokens: TokenStore,
) {

    suspend fun availability(slug: String) = safeCall { api.availability(mapOf("slug" to slug)) }

    /**
     * Zero and the empty string mean unset: season and episode become null unless positive, and
     * version stays null unless it is exactly "dubbed". For example, season 0 and episode 3 send
     * null and 3. The device id comes from tokens.
     */
    suspend fun session(
        slug: String,
        season: Int = 0,
        episode: Int = 0,
        version: String = "",
    ) = safeCall {
        api.streamSession(
            StreamStartRequest(
                slug = slug,
                season = season.takeIf { it > 0 },
                episode = episode.takeIf { it > 0 },
                device_uuid = tokens.deviceUuid,
                version = version.takeIf { it == "dubbed" },
            )
        )
    }

    /**
     * heartbeat and end send the same HeartbeatRequest body of key and position.
     */
    suspend fun heartbeat(key: String, position: Double) = safeCall {
        api.heartbeat(HeartbeatRequest(key, position))
    }

    /**
     * Unlike the other calls, this skips safeCall; runCatching returns any exception thrown by
     * streamEnd as a failed Result.
     */
    suspend fun end(key: String, position: Double): Result<ApiEnvelope<EmptyData>> =
        runCatching { api.streamEnd(HeartbeatRequest(key, position)) }

    // ── subscription ──────────────────────────────────────────────────────────
    suspend fun subscription() = safeCall { api.subscription() }
    suspend fun plans() = safeCall { api.subscriptionPlans() }
    suspend fun checkout(planKey: String, giftTo: String? = null) =
        safeCall { api.subscriptionCheckout(CheckoutRequest(planKey, giftTo)) }
    suspend fun paymentStatus(ref: String) = safeCall { api.paymentStatus(ref) }
}
