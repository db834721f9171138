/*
 * Tests push behaviour under Robolectric against StandIn by calling PushSync.run directly,
 * starting PushJobService by hand, broadcasting to PushActionReceiver and cold-starting
 * MainActivity from posted notifications. Each test edits StandIn.state to seed messages or
 * notifications and signs in through the app container. It then checks the shadow
 * NotificationManager, the JobScheduler's pending jobs or StandIn's request log. Inside a test the
 * order matters: sign in, run a first sync, then add new data, because the first pull only records
 * a baseline and posts nothing. StandIn runs once per class, and signOut leaves every test
 * starting signed out with no activity alive.
 */
package co.lorrenor.app.feature.push

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.RemoteInput
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.MainActivity
import co.lorrenor.app.StandIn
import co.lorrenor.app.data.ApiResult
import co.lorrenor.stub.SEED_PASSWORD
import co.lorrenor.stub.direct
import co.lorrenor.stub.notify
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Push sync against the stand-in's feed, and the reply action of a posted conversation. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric
     * created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as LorreNorApp
    /**
     * Shadow of the real NotificationManager; its allNotifications lists every notification the
     * app has posted during this test.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept in a field so signOut can take the activity down even when an assertion fails partway
     * through a test.
     */
    private var activity: ActivityController<MainActivity>? = null

    @After fun signOut() {
        // The activity is destroyed before the tokens are cleared, and the main looper is drained
        // afterwards so work queued by destroy or sign-out finishes before the next test.
        activity?.pause()?.stop()?.destroy()
        runBlocking { app.container.tokenStore.clear() }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Polls for up to 10 s. Each poll first runs everything queued on the main looper, so posted
     * callbacks make progress between checks.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** JobParameters as the system hands them to the service (its hidden constructor; the rest left empty). */
    private fun jobParams(id: Int): JobParameters {
        // Reflection picks the widest declared constructor. Every Int slot receives id, every
        // Boolean slot false and every other slot null, so the job id the service reads back is
        // id.
        val c = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        return c.newInstance(*c.parameterTypes.map { when (it) { Int::class.java -> id; Boolean::class.java -> false; else -> null } }.toTypedArray()) as JobParameters
    }

    private fun signIn() = runBlocking {
        // Login has to succeed here, so a sign-in failure stops the test at this line instead of
        // surfacing later as a sync failure.
        assertTrue(app.container.authRepository.login("sara", SEED_PASSWORD) is ApiResult.Success)
    }

    @Test fun firstPullSetsTheBaselineThenANewMessageIsPostedOnTheDmChannel() {
        val s = StandIn.state
        s.edit { direct.send(user("reza"), user("sara"), "پیام قدیمی") }
        signIn()
        // The first run finds only the old message and treats it as already seen, so the next
        // assertion expects zero notifications.
        assertTrue(runBlocking { PushSync.run(app) })
        assertEquals(0, nm.allNotifications.size)
        s.edit { direct.send(user("reza"), user("sara"), "فیلم امشب؟") }
        // The second run sees one message newer than the baseline and posts it.
        assertTrue(runBlocking { PushSync.run(app) })
        // single fails on zero or on several DM-channel notifications, so exactly one post is
        // required.
        val posted = nm.allNotifications.single { it.channelId == PushChannels.DM }
        assertEquals("fp_dm", posted.channelId)
    }

    @Test fun replyActionSendsTheTextAsADirectMessage() {
        val s = StandIn.state
        // Sends one message, then reads the id of the thread between the two users inside the same
        // edit.
        val thread = s.edit { direct.send(user("reza"), user("sara"), "سلام").let { direct.between(user("reza"), user("sara"))!!.id } }
        signIn()
        // Builds the broadcast a notification's reply action would send: the reply action, key
        // "dm:<thread>" and the thread id as an extra.
        val intent = Intent(app, PushActionReceiver::class.java).setAction("co.lorrenor.app.push.REPLY")
            .putExtra("key", "dm:$thread").putExtra("thread", thread)
        // The typed text is stored as a RemoteInput result under fp_reply, the key the receiver
        // reads the reply from.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("fp_reply").build()), intent, Bundle().apply { putCharSequence("fp_reply", "الان میام") })
        app.sendBroadcast(intent)
        // The send completes asynchronously, so this loop checks StandIn's thread for up to 10 s,
        // draining the main looper and sleeping 50 ms between checks. It stops early once the
        // reply body is stored.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline &&
            s.edit { direct.threads.first { it.id == thread }.messages.none { it.body == "الان میام" } }) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        val t = s.edit { direct.threads.first { it.id == thread } }
        // The last message must come from the signed-in account and carry exactly the typed text.
        assertEquals("sara", t.messages.last().sender.username)
        assertEquals("الان میام", t.messages.last().body)
    }

    @Test fun jobServicePostsTheNewMessageAndItsMarkReadActionReadsTheThread() {
        val s = StandIn.state
        signIn()
        // This baseline run comes before the new message, so the job's later run finds exactly one
        // new message.
        assertTrue(runBlocking { PushSync.run(app) })
        val thread = s.edit { direct.send(user("reza"), user("sara"), "رسیدی؟").let { direct.between(user("reza"), user("sara"))!!.id } }
        val service = Robolectric.buildService(PushJobService::class.java).create().get()
        // onStartJob returning true means the work continues after the call returns, so the test
        // then waits for the shadow to record jobFinished.
        assertTrue(service.onStartJob(jobParams(PushScheduler.JOB_SOON)))
        until { shadowOf(service).isJobFinished }
        val posted = nm.allNotifications.single { it.channelId == PushChannels.DM }
        // The run keeps the persisted periodic job registered (RECEIVE_BOOT_COMPLETED in the manifest).
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(PushScheduler.JOB_PERIODIC)!!.isPersisted)
        // Fires the mark-read action's PendingIntent. The wait below passes once the signed-in
        // user's readUpTo entry equals the thread's last message id.
        posted.actions.single { it.title == "خوانده شد" }.actionIntent.send()
        until { s.edit { direct.threads.first { it.id == thread }.let { t -> t.readUpTo[user("sara").id] == t.messages.last().id } } }
    }

    @Test fun leavingTheAppSchedulesTheOneShotJob() {
        signIn()
        // Takes MainActivity through its full lifecycle to destroyed, which should leave JOB_SOON
        // pending with a 60 000 ms (one minute) minimum latency.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val soon = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(PushScheduler.JOB_SOON)!!
        assertEquals(60_000L, soon.minLatencyMillis)
    }

    @Test fun tappingANotificationColdStartsTheAppOnItsTarget() {
        val s = StandIn.state
        signIn()
        assertTrue(runBlocking { PushSync.run(app) })
        val thread = s.edit {
            notify.add(user("sara"), "قسمت تازه", "فصل دوم آمد", mapOf("kind" to "title", "slug" to "city-of-shadows"))
            direct.send(user("reza"), user("sara"), "کجایی؟").let { direct.between(user("reza"), user("sara"))!!.id }
        }
        // This second sync posts one ACCOUNT notification for the title and one DM notification,
        // one per channel.
        assertTrue(runBlocking { PushSync.run(app) })
        val series = s.edit { titles.first { it.slug == "city-of-shadows" }.id }
        for ((channel, opened) in listOf<Pair<String, (co.lorrenor.stub.Logged) -> Boolean>>(
            // The title page's own comments call (home only warms the detail up).
            PushChannels.ACCOUNT to { it.path == "api/v1/movies/comments" && it.query["movie_id"] == "$series" },
            PushChannels.DM to { it.path.startsWith("api/v1/direct/") && it.query["thread_id"] == "$thread" },
        )) {
            // The shadow PendingIntent's savedIntent is the Intent the notification would launch,
            // used here as MainActivity's launch intent.
            val tap = shadowOf(nm.allNotifications.single { it.channelId == channel }.contentIntent).savedIntent
            // Marks the log size before launch, so only requests made by this cold start count
            // toward the opened check.
            val mark = s.log.size
            activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
            until { s.log.drop(mark).any(opened) }
            // The activity is torn down before the next channel, so the two launches never
            // overlap.
            activity!!.pause().stop().destroy(); activity = null
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * With notifications disabled, the first launch still triggers a feed call. Three ask calls
     * are counted as only two asks. Granting the permission and delivering the result triggers
     * another feed call.
     */
    @Test fun permissionIsAskedAtMostTwiceAndAGrantStartsASync() {
        val feeds = { StandIn.state.called("api/v1/push/feed").size }
        val start = feeds()
        signIn()
        nm.setNotificationsEnabled(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { feeds() > start }
        // The main looper is drained after each ask, so each request is handled before the next
        // call.
        repeat(3) { PushPermission.askInContext(activity!!.get()); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(2, PushStore(app).asks)
        val ask = shadowOf(activity!!.get()).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions.single())
        val before = feeds()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result is delivered directly with the request code and permissions the shadow
        // recorded, as the system would return them.
        activity!!.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { feeds() > before }
    }
}
