package co.lorrenor.app.feature.player

import androidx.media3.datasource.DataSource
import co.lorrenor.app.data.Variant
import co.lorrenor.app.feature.offline.SavedSubtitle
import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.app.feature.offline.masterUri
import java.io.File

/** Une copie hors ligne terminée d’un titre, avec la fabrique de
 *  sources qui permet de la lire. */
internal class LocalCopy(
    val saved: SavedTitle,
    val factory: DataSource.Factory,
) {
    /**
     * Recomputed from saved on every read.
     */
    val uri: String get() = saved.masterUri

    /** Le Variant correspondant dans la liste en ligne; à défaut,
     *  un Variant minimal, id + libellé de la copie. */
    fun variantFrom(online: List<Variant>): Variant =
        online.firstOrNull { it.id == saved.variantId }
            ?: Variant(id = saved.variantId, quality_label = saved.qualityLabel)

    /** Le fichier de sous-titre téléchargé pour cette langue, ou
     *  null s’il n’y en a pas, si ce n’est pas un fichier ou s’il
     *  est vide. */
    fun subtitleFile(lang: String): File? {
        // The language match ignores case, and the first entry wins when several share a language.
        val path = saved.subtitles
            .firstOrNull { it.lang.equals(lang, ignoreCase = true) }
            ?.file ?: return null
        val file = File(path)
        // A missing path, a directory or a zero-length file all give null, as if no subtitle
        // existed.
        return if (file.isFile && file.length() > 0) file else null
    }
}
