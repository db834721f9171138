package co.lorrenor.app

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/** The app as Robolectric creates it for each test (robolectric.properties names it). */
class TestLorreNorApp : LorreNorApp() {
    override fun onCreate() {
        restartComposeDispatch()
        super.onCreate()
    }
}

/**
 * Compose applies state written outside its frames through AndroidUiDispatcher.Main, which posts
 * one message to the main looper and schedules nothing more until that message has run. When an
 * earlier test's background work writes state just before Robolectric clears the looper, the
 * message is dropped and Compose never gets idle again in this JVM; running the dispatch that is
 * still pending at each start lets it post again.
 */
fun restartComposeDispatch() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
    (callback.get(dispatcher) as Runnable).run()
}
