package co.lorrenor.app.data

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * اینترسپتور failover خودکار دامنه:
 *
 * با خطای شبکه (IOException)، در همان درخواست روی دامنهٔ بعدی می‌چرخد.
 * اگر همهٔ دامنه‌ها شکست خوردند، یک‌بار از [RescueChannel] برای بازیابی کمک
 * می‌گیرد و در صورت موفقیت دوباره همهٔ دامنه‌ها را امتحان می‌کند.
 */
class FailoverInterceptor(
    private val resolver: DomainResolver,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return attempt(chain)
        } catch (e: IOException) {
            // قطع دستیِ کاربر اصلاً «خرابی دامنه» نیست
            if (chain.call().isCanceled()) throw e
            // همهٔ دامنه‌ها شکست خوردند → یک‌بار کانال نجات را امتحان می‌کنیم
            if (!RescueChannel.recover(resolver)) throw e
            // Second and last round; an IOException here reaches the caller without another
            // recovery.
            return attempt(chain)
        }
    }

    /**
     * حلقهٔ چرخش روی همهٔ دامنه‌ها. اگر هیچ‌کدام جواب ندهد، خطای آخرین تلاش را
     * پرت می‌کند تا [intercept] تصمیم بگیرد.
     */
    private fun attempt(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // At least one pass even when bases() is empty, so the request still goes out on
        // currentBase().
        val attempts = resolver.bases().size.coerceAtLeast(1)
        var lastError: IOException? = null

        repeat(attempts) {
            val base = resolver.currentBase()
            val parsedBase = base.toHttpUrlOrNull()
            if (parsedBase == null) {
                // این بیس قابل parse نیست؛ دامنهٔ بعدی را با همین چرخش می‌گیریم
                resolver.rotate()
                // A bad base still uses up an attempt; if no base parses, lastError stays null and
                // the generic error is thrown.
                return@repeat
            }
            // Only scheme, host and port change; path and query stay from the original request.
            val newUrl = request.url.newBuilder()
                .scheme(parsedBase.scheme)
                .host(parsedBase.host)
                .port(parsedBase.port)
                .build()
            val newRequest = request.newBuilder().url(newUrl).build()
            try {
                return chain.proceed(newRequest)
            } catch (e: IOException) {
                lastError = e
                // درخواستِ لغوشده را روی دامنهٔ دیگر تکرار نمی‌کنیم
                if (chain.call().isCanceled()) throw e
                resolver.rotate()
            }
        }
        throw lastError ?: IOException("هیچ دامنه‌ی در دسترسی برای فیلم‌پارتی پیدا نشد")
    }
}
