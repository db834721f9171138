package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.CollectionRef
import co.lorrenor.app.data.MovieCard

/**
 * Prefixes the trimmed title with the collection word unless it already names a
 * collection; a blank title yields the word alone.
 */
fun collectionHeading(title: String): String {
    // Trimming first means surrounding spaces neither survive in the heading nor hide a blank
    // title.
    val t = title.trim()
    if (t.isEmpty()) return "کالکشن"
    // Substring match anywhere in the title. Only the English word ignores case, so a title
    // already naming a collection is never prefixed twice.
    return if (t.contains("کالکشن") || t.contains("مجموعه") || t.contains("collection", ignoreCase = true)) {
        t
    } else {
        "کالکشن $t"
    }
}

/** True when [m] is the title already being viewed (flagged, or matched by slug). */
fun CollectionRef.isCurrent(m: MovieCard, currentSlug: String): Boolean =
    m.is_current || (currentSlug.isNotBlank() && m.slug == currentSlug)

/**
 * True when the collection names at least one *other* title, with a usable slug,
 * to jump to.
 */
fun CollectionRef.leadsElsewhere(currentSlug: String): Boolean =
    movies.any { !isCurrent(it, currentSlug) && it.slug.isNotBlank() }

/**
 * Picks the first non-blank of the card's title, Persian title and English title.
 */
fun movieTitle(m: MovieCard): String = m.title.ifBlank { m.title_fa }.ifBlank { m.title_en }
