package co.lorrenor.app.ui

import co.lorrenor.app.data.MovieCard

// Content type for each result; always null.
class NullItemType(val items: List<MovieCard>) : (Int) -> Any? {
    /**
     * Reading items[i] throws when i is out of range.
     */
    override fun invoke(i: Int): Any? { items[i]; return null }
}
