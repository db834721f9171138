package co.lorrenor.app

import android.app.Application
import co.lorrenor.app.core.AppContainer
import kotlinx.coroutines.runBlocking

/**
 * The Application: builds the [AppContainer] and restores the saved session before the first
 * screen asks for it.
 */
open class LorreNorApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        runBlocking { container.tokenStore.load() }
    }
}
