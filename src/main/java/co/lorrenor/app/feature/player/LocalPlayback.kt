package co.lorrenor.app.feature.player

import android.content.Context
import androidx.media3.datasource.DataSource
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.feature.offline.OfflineEngine

/**
 * Cherche la copie hors ligne terminée de ce titre, ou rend null
 * (lecture en ligne). Toute erreur rend aussi null.
 */
internal object LocalPlayback {
    fun find(context: Context, assetId: Int): LocalCopy? = try {
        // The container is read only after everUsed returns true.
        if (assetId > 0 && OfflineEngine.everUsed(context)) {
            val container = (context.applicationContext as LorreNorApp).container
            val offline = container.offline
            if (offline.available) {
                val saved = offline.library.titles.value
                    .firstOrNull { it.assetId == assetId && it.completedAt > 0 }
                saved?.let { LocalCopy(it, offline.playbackFactory) }
            } else null
        } else null
    } catch (e: Throwable) {
        null
    }
}
