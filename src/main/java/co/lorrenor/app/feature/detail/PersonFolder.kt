package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.data.PersonRef

// Director/actor folder holding a person's works.
data class PersonFolder(
    val kind: String,          // "director", otherwise an actor
    val person: PersonRef,
    val items: List<MovieCard> = emptyList(),
    val loading: Boolean = true,
    val failed: Boolean = false,   // true = couldn't load
    val currentId: Int = 0,
) {
    /**
     * Exact, case-sensitive match on kind; any other value, including "Director" or empty, gets
     * the actor label.
     */
    val roleLabel: String get() = if (kind == "director") "کارگردان" else "بازیگر"
}
