package co.lorrenor.app.feature.push

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.direct
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push sync against the stand-in's feed, and the reply action of a posted conversation. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as LorreNorApp
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun signOut() { runBlocking { app.container.tokenStore.clear() } }

    private fun signIn() = runBlocking {
        assertTrue(app.container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
    }

    @Test fun firstPullSetsTheBaselineThenANewMessageIsPostedOnTheDmChannel() {
        val s = StandIn.state
        s.edit { direct.send(user("reza"), user("sara"), "پیام قدیمی") }
        signIn()
        assertTrue(runBlocking { PushSync.run(app) })
        assertEquals(0, nm.allNotifications.size)
        s.edit { direct.send(user("reza"), user("sara"), "فیلم امشب؟") }
        assertTrue(runBlocking { PushSync.run(app) })
        val posted = nm.allNotifications.single { it.channelId == PushChannels.DM }
        assertEquals("fp_dm", posted.channelId)
    }

    @Test fun replyActionSendsTheTextAsADirectMessage() {
        val s = StandIn.state
        val thread = s.edit { direct.send(user("reza"), user("sara"), "سلام").let { direct.between(user("reza"), user("sara"))!!.id } }
        signIn()
        val intent = Intent(app, PushActionReceiver::class.java).setAction("co.lorrenor.app.push.REPLY")
            .putExtra("key", "dm:$thread").putExtra("thread", thread)
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("fp_reply").build()), intent, Bundle().apply { putCharSequence("fp_reply", "الان میام") })
        app.sendBroadcast(intent)
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline &&
            s.edit { direct.threads.first { it.id == thread }.messages.none { it.body == "الان میام" } }) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        val t = s.edit { direct.threads.first { it.id == thread } }
        assertEquals("sara", t.messages.last().sender.username)
        assertEquals("الان میام", t.messages.last().body)
    }
}
