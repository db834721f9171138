package co.lorrenor.app.feature.offline

import java.util.Comparator

/** Ordena los títulos del más reciente al más antiguo. */
class CreatedAtDescending<T> : Comparator<SavedTitle> {
    /**
     * Arguments are swapped for descending order: createdAt 5 sorts before 3.
     */
    override fun compare(a: SavedTitle, b: SavedTitle): Int = b.createdAt.compareTo(a.createdAt)
}
