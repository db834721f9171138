package co.lorrenor.app.feature.player

import co.lorrenor.app.data.MovieCard

/** Opens the card's movie unless it is the current one or its slug is blank. */
internal class CollectionPanelOpenMovieAction(
    private val current: Boolean,
    private val card: MovieCard,
    private val onOpenMovie: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Tapping the current movie, or a card whose slug is empty or whitespace, does nothing.
        if (!current && card.slug.isNotBlank()) {
            onOpenMovie(card.slug)
        }
    }
}
