package co.lorrenor.app.feature.subscription

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import co.lorrenor.app.feature.wallet.AppRun
import co.lorrenor.stub.Checkout
import co.lorrenor.stub.profiles
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Subscribing from the shell: the sheet, checkout, the gateway web view, the return and the payment check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SubscribeTest : AppRun() {

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Picks [plan] in the sheet opened from the top bar and pays; returns the checkout the stand-in opened. */
    private fun checkout(plan: String): Checkout {
        tapLabel("اشتراک")
        tap(plan)
        tap("پرداخت")
        waitText("پرداخت امن")
        return state.edit { profiles.checkouts.last() }
    }

    /** The gateway page's return link, as the web view would follow it. */
    private fun returnFromGateway(c: Checkout) {
        val web = webView(activity!!.get().window.decorView)!!
        assertEquals(state.url("stub/gateway/${c.ref}"), shadowOf(web).lastLoadedUrl)
        val back = Uri.parse(state.url("subscription/payment/return?ref=${c.ref}"))
        val req = object : WebResourceRequest {
            override fun getUrl() = back
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, req))
    }

    @Test fun subscribeGoesToTheGatewayAndTheUnpaidPaymentLeavesTheTier() {
        val me = member()
        open()
        val c = checkout("یک‌ماهه")
        assertEquals("monthly" to null, c.planKey to c.giftTo)
        returnFromGateway(c)
        waitText("پرداخت انجام نشده است.")
        assertTrue(state.called("api/v1/subscription/payment-status").any { it.query["ref"] == c.ref && it.user == me.username })
        assertTrue(has(hasText("اشتراک فعالی نداری.")))
        assertEquals("none", me.subscription)
    }

    @Test fun aGiftCheckoutCarriesTheRecipient() {
        member()
        open()
        tapLabel("اشتراک")
        tap("یک‌ساله")
        tap("هدیه به دوست")
        type("نام کاربری دوست", "rez")
        tap("@reza")
        waitText("هدیه برای رضا")
        tap("پرداخت و هدیه")
        waitText("پرداخت امن")
        val c = state.edit { profiles.checkouts.last() }
        assertEquals("yearly" to "reza", c.planKey to c.giftTo?.username)
    }

    /** Only test code marks a payment paid (and gives the tier); the sheet then shows it. */
    @Test fun aPaidPaymentShowsTheNewTier() {
        val me = member()
        open()
        val c = checkout("سه‌ماهه")
        state.edit { c.paid = true; me.subscription = "gold" }
        returnFromGateway(c)
        waitText("پرداخت موفق بود")
        waitText("اشتراک فعلی: طلایی")
    }

    /** 24 checks 5 s apart, then the sheet says the payment is not confirmed yet and stops asking. */
    @Test fun pollingGivesUpAfterTwentyFourUnpaidChecks() {
        member()
        open()
        val c = checkout("یک‌ماهه")
        returnFromGateway(c)
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            has(hasText("پرداخت هنوز تایید نشده", substring = true))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(24, state.called("api/v1/subscription/payment-status").count { it.query["ref"] == c.ref })
    }
}
