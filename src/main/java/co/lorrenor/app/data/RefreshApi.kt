package co.lorrenor.app.data

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * ارسال refresh token + device_uuid → دریافت AuthEnvelopeData.
 */
interface RefreshApi {
    /**
     * Returns a Call rather than suspending, so the caller picks execute or enqueue.
     */
    @POST("api/v1/auth/refresh")
    fun refresh(@Body body: RefreshRequest): Call<ApiEnvelope<AuthEnvelopeData>>
}
