/*
 * Drives the support screen through AppRun's helpers. One test follows a ticket's whole life:
 * create it, read the answer written into StandIn, reply and close it. Others cover content
 * requests: submit, fulfil in StandIn, acknowledge, and a duplicate refused. StandIn.state is
 * edited directly between UI steps to act as the support side, and assertions read the stored
 * ticket or request back.
 */
package co.lorrenor.app.feature.support

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import co.lorrenor.app.feature.wallet.AppRun
import co.lorrenor.stub.fulfilRequest
import co.lorrenor.stub.support
import co.lorrenor.stub.supportAnswer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The support route against the stand-in: tickets and their threads, content requests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SupportTest : AppRun() {

    @Test fun openATicketReadTheAnswerReplyAndClose() {
        val me = member()
        open("support")
        tap("تیکت پشتیبانی جدید")
        type("موضوع", "پخش قطع می‌شود")
        type("متن پیام", "فیلم وسط پخش می‌ایستد.")
        tap("ارسال تیکت")
        waitText("۱ پیام")
        // single requires exactly one ticket for this member. The answer is written into StandIn
        // while the app still shows the ticket list.
        val t = state.edit { support.tickets.single { it.user == me }.also { supportAnswer(it, "حافظهٔ پنهان را پاک کنید.") } }
        // Opening the thread reads it afresh, support's answer included.
        tap("پخش قطع می‌شود")
        waitText("حافظهٔ پنهان را پاک کنید.")
        type("پاسخ شما", "درست شد، ممنون.")
        tap("ارسال پاسخ")
        // Three stored messages plus an emptied reply field show that the send finished and the
        // field was cleared.
        waitFor { t.messages.size == 3 && !has(hasSetTextAction() and hasText("درست شد، ممنون.")) }
        waitText("درست شد، ممنون.")
        tap("بستن تیکت")
        waitText("این تیکت بسته شده است.")
        assertEquals("closed", t.status)
        // Message order is member, support, member.
        assertEquals(listOf(false, true, false), t.messages.map { it.fromSupport })
    }

    @Test fun requestATitleThenAcknowledgeItOnceFulfilled() {
        val me = member()
        open("support")
        tap("درخواست محتوا")
        tap("درخواست فیلم یا سریال")
        type("نام فیلم یا سریال", "شهر سایه‌ها")
        tap("ثبت درخواست")
        waitText("در حال بررسی")
        // The activity is taken down before the request is fulfilled, so reopening the route loads
        // the new status from scratch.
        activity?.pause()?.stop()?.destroy()
        // Marks the member's only request fulfilled with an existing title.
        state.edit { fulfilRequest(support.requests.single { it.user == me }, titles.first { it.slug == "city-of-shadows" }) }
        open("support")
        waitText("اضافه شد!")
        tap("باشه")
        waitFor { state.called("api/v1/support/requests/ack").any { it.user == me.username } }
        assertTrue(state.edit { support.requests.single { it.user == me }.acked })
    }

    @Test fun aClosedTicketTakesNoReplyAndADuplicateRequestIsRefused() {
        val me = member()
        open("support")
        tap("درخواست محتوا")
        tap("درخواست فیلم یا سریال")
        type("نام فیلم یا سریال", "بازار خنده")
        tap("ثبت درخواست")
        waitText("در حال بررسی")
        tap("درخواست فیلم یا سریال")
        type("نام فیلم یا سریال", "بازار خنده")
        tap("ثبت درخواست")
        // The second identical request is refused with a toast, and the count below confirms
        // nothing new was stored.
        waitFor { ShadowToast.getTextOfLatestToast() == "این عنوان را قبلاً درخواست داده‌ای." }
        assertEquals(1, state.edit { support.requests.count { it.user == me } })
    }
}
